package de.taldevan.marinenavigator;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

/**
 * An EditTextPreference that shows its value as its summary. The input filters set on its
 * EditText stay, as the EditText is the same for the whole life of the preference.
 */
public class EnhancedEditTextPreference extends EditTextPreference
{
    public EnhancedEditTextPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public EnhancedEditTextPreference(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    public void setText(String text)
    {
        super.setText(text);
        // the value stored: a listener may have set another one inside super.setText
        setSummary(getText());
    }
}
