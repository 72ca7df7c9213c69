// Stands in for the PinEditTextField library's SquarePinField (com.poovam.pinedittextfield, not
// served by any registry): a text field for a code of a fixed length (the layout's
// android:maxLength) that tells its listener once the whole code has been entered.
package com.poovam.pinedittextfield;

import android.content.Context;
import android.text.InputFilter;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

public class SquarePinField extends AppCompatEditText {
    /** Called with the code when its last character is entered; the result is not used. */
    public interface OnTextCompleteListener {
        boolean onTextComplete(String enteredText);
    }

    private int length;
    private OnTextCompleteListener onTextCompleteListener;

    public SquarePinField(Context context, AttributeSet attrs) {
        super(context, attrs);
        for (InputFilter filter : getFilters()) {
            if (filter instanceof InputFilter.LengthFilter) length = ((InputFilter.LengthFilter) filter).getMax();
        }
    }

    public void setOnTextCompleteListener(OnTextCompleteListener listener) {
        onTextCompleteListener = listener;
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        if (onTextCompleteListener != null && text.length() == length) onTextCompleteListener.onTextComplete(text.toString());
    }
}
