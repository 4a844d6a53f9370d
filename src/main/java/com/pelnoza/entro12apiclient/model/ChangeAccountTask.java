/*
 * Runs off the UI thread. It shows progress, stores the badge code as the old badge code, then
 * asks the server to move the account. Any exception hides the progress and shows the
 * change-account error.
 */
package com.pelnoza.entro12apiclient.model;

import com.dalralix.bleappphone.AppsUtility.PreferencesUtilities;

class ChangeAccountTask implements Runnable
{

	final ChangeAccountClickListener listener;

	ChangeAccountTask(ChangeAccountClickListener listener)
	{
		this.listener = listener;
	}

	@Override
	public void run()
	{
		try
		{
			Entro12Activity.showProgress();
			PreferencesUtilities.saveoldBadgeCode(listener.prompt.badgeCode);
			Entro12deviceStackClient.EntroAccountChange(listener.prompt.email,listener.prompt.badgeCode, listener.prompt.activity);
		}
		catch (Exception e)
		{
			Entro12Activity.hideProgress();
			Entro12Activity.showErrorMessage(Entro12ErrorMessage.CHANGE_ENTRO12_ACCOUNT_EXCEPTION);
		}

	}

}
