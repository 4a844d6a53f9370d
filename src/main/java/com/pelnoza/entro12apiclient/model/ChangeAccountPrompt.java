/*
 * Builds and shows a non-cancelable alert asking whether to move the account to this device. It is
 * a Runnable so that it can be posted with runOnUiThread, because dialogs must be shown on the UI
 * thread. The button labelled with the no-change reply only closes the dialog. The yes reply sits
 * on the negative button and hands this prompt to ChangeAccountClickListener, so the task can
 * later read the badge code, email and activity from it.
 */
package com.pelnoza.entro12apiclient.model;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;

import com.dalralix.bleappphone.R;

final class ChangeAccountPrompt implements Runnable
{

	final Entro12Activity activity;
	final String badgeCode;
	final CharSequence email;

	ChangeAccountPrompt(Entro12Activity activity, String badgeCode, CharSequence email)
	{
		this.activity = activity;
		this.badgeCode = badgeCode;
		this.email = email;
	}

	@Override
	public void run()
	{
		AlertDialog.Builder builder;
		// On Lollipop and later the dialog uses the platform material alert theme; older releases
		// use the activity's default theme.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			builder = new AlertDialog.Builder(activity, android.R.style.Theme_Material_Dialog_Alert);
		}
		else
		{
			builder = new AlertDialog.Builder(activity);
		}
		builder.setTitle(activity.getBaseContext().getResources().getString(R.string.title_change_entro12))
				.setMessage(activity.getBaseContext().getResources().getString(R.string.text_change_entro12))
				.setPositiveButton(activity.getBaseContext().getResources().getString(R.string.reply_no_change_entro12), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{

					}
				})
				.setNegativeButton(activity.getBaseContext().getResources().getString(R.string.reply_yes_change_entro12), new ChangeAccountClickListener(this))
				.setIcon(android.R.drawable.ic_dialog_alert);
		AlertDialog dialog = builder.create();
		dialog.setCancelable(false);
		dialog.show();
	}
}
