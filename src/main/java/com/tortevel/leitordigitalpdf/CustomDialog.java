/*
 * Builds a dialog from the custom_dialog layout: a fluent Builder collects a title, a message or
 * content view, up to three buttons and a dismiss listener, and create() turns them into a
 * CustomDialog. Each setter returns the builder so calls can chain, and a later call replaces an
 * earlier one for the same field. In create(), any title or button left unset has its view hidden,
 * and the body shows the first item set among plain message, styled message and custom view, or
 * hides the message view when none is set. Button listeners receive the created dialog and the
 * matching DialogInterface button constant.
 */
package com.tortevel.leitordigitalpdf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Plain Dialog subclass; all of its setup happens in Builder.create().
 */
public class CustomDialog extends Dialog
{
    /**
     * The theme form is the one create() uses, with R.style.CustomDialog.
     */
    public CustomDialog(Context context, int theme) { super(context, theme); }
    public CustomDialog(Context context) { super(context); }

    /**
     * Holds settings only; nothing is inflated until create().
     */
    public static class Builder
    {
        /**
         * Used both to resolve string resource ids in the setters and to inflate the layout in
         * create().
         */
        private Context context;
        private String title;

        /**
         * Plain-text body, set by the String and resource-id forms of setMessage.
         */
        private String message;
        /**
         * Styled body from setMessage(Spanned); the setters keep message and messageHtml mutually
         * exclusive.
         */
        private Spanned messageHtml;
        /**
         * Shown only when neither message form is set.
         */
        private View contentView;

        private String positiveButtonText;
        /**
         * -1 keeps the layout's own button background; any other value is read as 0xRRGGBB with
         * its top byte ignored, so 0xFFFFFFFF, being -1, also keeps the layout background, while
         * 0x00FFFFFF gives opaque white.
         */
        private int positiveButtonColor = -1;
        private OnClickListener positiveButtonClickListener;

        private String negativeButtonText;
        private int negativeButtonColor = -1;
        private OnClickListener negativeButtonClickListener;

        private String neutralButtonText;
        private int neutralButtonColor = -1;
        private OnClickListener neutralButtonClickListener;

        /**
         * Null by default, and create() passes it on as set, null included.
         */
        private OnDismissListener dismissListener = null;

        /**
         * Every field starts unset, so create() on a fresh builder gives a dialog with the title,
         * all three buttons and the message hidden.
         */
        public Builder(Context context)
        {
            this.context = context;
        }

        public Builder setMessage(Spanned message)
        {
            this.messageHtml = message;
            this.message = null;
            return this;
        }

        public Builder setMessage(String message)
        {
            this.message = message;
            this.messageHtml = null;
            return this;
        }

        public Builder setMessage(int message)
        {
            // getText returns a CharSequence, so the resource must be unstyled; a styled one is
            // not a String and the cast throws ClassCastException.
            this.message = (String)context.getText(message);
            this.messageHtml = null;
            return this;
        }

        /**
         * Like setMessage(int), this needs an unstyled string resource.
         */
        public Builder setTitle(int title)
        {
            this.title = (String)context.getText(title);
            return this;
        }

        public Builder setTitle(String title)
        {
            this.title = title;
            return this;
        }

        public Builder setContentView(View contentView)
        {
            this.contentView = contentView;
            return this;
        }

        public Builder setPositiveButton(int positiveButtonText, OnClickListener listener)
        {
            // Delegating with -1 leaves the layout's background on the button.
            return setPositiveButton(positiveButtonText, listener, -1);
        }

        public Builder setPositiveButton(int positiveButtonText, OnClickListener listener, int color)
        {
            this.positiveButtonText = (String)context.getText(positiveButtonText);
            this.positiveButtonClickListener = listener;
            this.positiveButtonColor = color;
            return this;
        }

        public Builder setPositiveButton(String positiveButtonText, OnClickListener listener)
        {
            return setPositiveButton(positiveButtonText, listener, -1);
        }

        public Builder setPositiveButton(String positiveButtonText, OnClickListener listener, int color)
        {
            this.positiveButtonText = positiveButtonText;
            this.positiveButtonClickListener = listener;
            this.positiveButtonColor = color;
            return this;
        }

        public Builder setNeutralButton(int neutralButtonText, OnClickListener listener)
        {
            return setNeutralButton(neutralButtonText, listener, -1);
        }

        public Builder setNeutralButton(int neutralButtonText, OnClickListener listener, int color)
        {
            this.neutralButtonText = (String)context.getText(neutralButtonText);
            this.neutralButtonClickListener = listener;
            this.neutralButtonColor = color;
            return this;
        }

        public Builder setNeutralButton(String neutralButtonText, OnClickListener listener)
        {
            return setNeutralButton(neutralButtonText, listener, -1);
        }

        public Builder setNeutralButton(String neutralButtonText, OnClickListener listener, int color)
        {
            this.neutralButtonText = neutralButtonText;
            this.neutralButtonClickListener = listener;
            this.neutralButtonColor = color;
            return this;
        }

        public Builder setNegativeButton(int negativeButtonText, OnClickListener listener)
        {
            return setNegativeButton(negativeButtonText, listener, -1);
        }

        public Builder setNegativeButton(int negativeButtonText, OnClickListener listener, int color)
        {
            this.negativeButtonText = (String)context.getText(negativeButtonText);
            this.negativeButtonClickListener = listener;
            this.negativeButtonColor = color;
            return this;
        }

        public Builder setNegativeButton(String negativeButtonText, OnClickListener listener)
        {
            return setNegativeButton(negativeButtonText, listener, -1);
        }

        public Builder setNegativeButton(String negativeButtonText, OnClickListener listener, int color)
        {
            this.negativeButtonText = negativeButtonText;
            this.negativeButtonClickListener = listener;
            this.negativeButtonColor = color;
            return this;
        }

        public Builder setOnDismissListener(OnDismissListener listener)
        {
            this.dismissListener = listener;
            return this;
        }

        public CustomDialog create()
        {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final CustomDialog dialog = new CustomDialog(context, R.style.CustomDialog);
            // Inflated with no parent, so its layout params come from the addContentView call
            // below.
            View layout = inflater.inflate(R.layout.custom_dialog, null);
            // The layout spans the dialog's width and wraps its height; setContentView at the end
            // installs the same layout again once its views are filled.
            dialog.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            // A null title hides the title view, including when setTitle(String) was given null.
            if(title != null)
            {
                ((TextView)layout.findViewById(R.id.title)).setText(title);
            }
            else
            {
                layout.findViewById(R.id.title).setVisibility(View.GONE);
            }

            dialog.setOnDismissListener(dismissListener);

            // set the confirm button
            Button positiveButton = layout.findViewById(R.id.positiveButton);
            // A button with no text is hidden, whatever listener was given for it.
            if(positiveButtonText != null)
            {
                positiveButton.setText(positiveButtonText);

                if(positiveButtonColor != -1)
                {
                    // For example, 0x3366CC gives Color.rgb(0x33, 0x66, 0xCC); bits above the low
                    // 24 are dropped.
                    positiveButton.setBackgroundColor(Color.rgb((positiveButtonColor >> 16) & 0xFF, (positiveButtonColor >> 8) & 0xFF, (positiveButtonColor >> 0) & 0xFF));
                }

                // Without a listener the button is shown but nothing reacts to clicks here; no
                // click handler in this class dismisses the dialog, so listeners must do so
                // themselves.
                if(positiveButtonClickListener != null)
                {
                    positiveButton.setOnClickListener(new View.OnClickListener()
                    {
                        public void onClick(View v)
                        {
                            positiveButtonClickListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                        }
                    });
                }
            }
            else
            {
                positiveButton.setVisibility(View.GONE);
            }

            // set the cancel button
            Button negativeButton = layout.findViewById(R.id.negativeButton);
            // Same rules as the positive button; the listener gets BUTTON_NEGATIVE.
            if(negativeButtonText != null)
            {
                negativeButton.setText(negativeButtonText);

                if(negativeButtonColor != -1)
                {
                    negativeButton.setBackgroundColor(Color.rgb((negativeButtonColor >> 16) & 0xFF, (negativeButtonColor >> 8) & 0xFF, (negativeButtonColor >> 0) & 0xFF));
                }

                if(negativeButtonClickListener != null)
                {
                    negativeButton.setOnClickListener(new View.OnClickListener()
                    {
                        public void onClick(View v)
                        {
                            negativeButtonClickListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                        }
                    });
                }
            }
            else
            {
                negativeButton.setVisibility(View.GONE);
            }

            Button neutralButton = layout.findViewById(R.id.neutralButton);
            // Same rules again, with BUTTON_NEUTRAL.
            if(neutralButtonText != null)
            {
                neutralButton.setText(neutralButtonText);

                if(neutralButtonColor != -1)
                {
                    neutralButton.setBackgroundColor(Color.rgb((neutralButtonColor >> 16) & 0xFF, (neutralButtonColor >> 8) & 0xFF, (neutralButtonColor >> 0) & 0xFF));
                }

                if(neutralButtonClickListener != null)
                {
                    neutralButton.setOnClickListener(new View.OnClickListener()
                    {
                        public void onClick(View v)
                        {
                            neutralButtonClickListener.onClick(dialog, DialogInterface.BUTTON_NEUTRAL);
                        }
                    });
                }
            }
            else
            {
                neutralButton.setVisibility(View.GONE);
            }

            // set the content message
            if (message != null)
            {
                ((TextView)layout.findViewById(R.id.message)).setText(message);
            }
            else if(messageHtml != null)
            {
                ((TextView)layout.findViewById(R.id.message)).setText(messageHtml);
            }
            else if (contentView != null)
            {
                ((LinearLayout)layout.findViewById(R.id.content)).removeAllViews();
                ((LinearLayout)layout.findViewById(R.id.content)).addView(contentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            else
            {
                // Reached only when message, styled message and content view are all null.
                layout.findViewById(R.id.message).setVisibility(View.GONE);
            }

            // The dialog is returned without being shown, so the caller must call show().
            dialog.setContentView(layout);
            return dialog;
        }
    }
}
