/*
 * Builds a non-cancelable alert dialog from a message, optional button texts and optional
 * listeners, set through chained setters before the fragment is shown. onCreateDialog reads these
 * fields. A text id of 0 means none was set, and the button falls back to the ok or cancel string.
 */
package com.lw.tracking.mobile.cloudgps.ui;

import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.os.Bundle;

import com.lw.tracking.mobile.cloudgps.R;

public class MessageBox extends DialogFragment
{
    private String message;
    private int negativeButtonTextId;
    private int positiveButtonTextId;
    private OnClickListener cancel;
    private OnClickListener ok;

    public MessageBox setMessage(String message)
    {
        this.message = message;
        return this;
    }

    public MessageBox setPositiveButtonText(int textResourceId)
    {
        this.positiveButtonTextId = textResourceId;
        return this;
    }

    public MessageBox setNegativeButtonText(int textResourceId)
    {
        this.negativeButtonTextId = textResourceId;
        return this;
    }

    public MessageBox setMessage(String message, OnClickListener ok)
    {
        this.message = message;
        this.ok = ok;
        return this;
    }

    public MessageBox setMessage(String message, OnClickListener ok, OnClickListener cancel)
    {
        this.message = message;
        this.ok = ok;
        this.cancel = cancel;
        return this;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Back and outside touches cannot close the dialog, so only a button can.
        this.setCancelable(false);
        final Builder alert = new Builder(this.getActivity());

        // A positive button that only dismisses is always set first, so the dialog never lacks
        // one.
        alert.setMessage(this.message).setPositiveButton(this.positiveButtonTextId == 0 ? R.string.ok : this.positiveButtonTextId, new OnClickListener()
        {
            @Override
            public void onClick(final DialogInterface dialog, final int which)
            {
                dialog.dismiss();
            }
        });

        if (this.ok != null)
        {
            // The builder keeps the last positive button set, so a supplied ok listener replaces
            // the default one. Its label falls back to R.string.ok when the text id is 0.
            alert.setPositiveButton(this.positiveButtonTextId != 0 ? this.positiveButtonTextId : R.string.ok, this.ok);
        }

        if (this.cancel != null)
        {
            // A cancel listener always gets a negative button, labelled with the given text or
            // with R.string.cancel.
            alert.setNegativeButton(this.negativeButtonTextId == 0 ? R.string.cancel : this.negativeButtonTextId, this.cancel);
        }
        else if (this.negativeButtonTextId != 0)
        {
            // Negative text with no listener still adds a button, and pressing it just closes the
            // alert.
            alert.setNegativeButton(this.negativeButtonTextId, null);
        }

        return alert.create();
    }
}
