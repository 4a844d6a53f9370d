/*
 * When the change-account dialog's confirming button is pressed, runs ChangeAccountTask on a new
 * thread, off the UI thread.
 */
package com.pelnoza.entro12apiclient.model;

import android.content.DialogInterface;

class ChangeAccountClickListener implements DialogInterface.OnClickListener
{

	final ChangeAccountPrompt prompt;

	ChangeAccountClickListener(ChangeAccountPrompt prompt)
	{
		this.prompt = prompt;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		new Thread(new ChangeAccountTask(this)).start();
	}
}
