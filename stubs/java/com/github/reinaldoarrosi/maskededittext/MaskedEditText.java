// Stand-in for the maskededittext library's com.github.reinaldoarrosi.maskededittext.MaskedEditText: an EditText that keeps its text in the shape of a mask.
package com.github.reinaldoarrosi.maskededittext;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * Mask characters: '9' a digit, 'A' a letter, '*' a letter or digit, '\' makes the next character
 * literal; every other character is a literal that is inserted by itself. Typed or set text keeps
 * only the characters that fit the mask's places, and literals are added around them.
 */
public class MaskedEditText extends EditText {

    public String mask = "";
    public boolean formatting;

    public MaskedEditText(Context context) {
        super(context);
        init();
    }

    public MaskedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MaskedEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void init() {
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (formatting || mask.length() == 0) {
                    return;
                }
                String formatted = format(s.toString());
                if (!formatted.equals(s.toString())) {
                    formatting = true;
                    s.replace(0, s.length(), formatted);
                    formatting = false;
                }
            }
        });
    }

    public void setMask(String mask) {
        this.mask = mask == null ? "" : mask;
        Editable text = getText();
        if (text != null && text.length() > 0) {
            setText(text.toString());
        }
    }

    /** True when c may stand in the place p of the mask. */
    public static boolean fits(char p, char c) {
        switch (p) {
            case '9':
                return Character.isDigit(c);
            case 'A':
                return Character.isLetter(c);
            case '*':
                return Character.isLetterOrDigit(c);
            default:
                return false;
        }
    }

    public static boolean isPlace(char p) {
        return p == '9' || p == 'A' || p == '*';
    }

    /** The characters of text that fill the mask's places; literals at their places are skipped. */
    public String raw(String text) {
        StringBuilder raw = new StringBuilder();
        int m = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            while (m < mask.length() && !isPlace(mask.charAt(m))) {
                boolean escaped = mask.charAt(m) == '\\' && m + 1 < mask.length();
                char literal = escaped ? mask.charAt(m + 1) : mask.charAt(m);
                m += escaped ? 2 : 1;
                if (c == literal) {
                    c = 0;
                    break;
                }
            }
            if (c == 0) {
                continue;
            }
            if (m < mask.length() && fits(mask.charAt(m), c)) {
                raw.append(c);
                m++;
            }
        }
        return raw.toString();
    }

    /** text in the shape of the mask, up to its last filled place. */
    public String format(String text) {
        String raw = raw(text);
        if (raw.length() == 0) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        int r = 0;
        for (int m = 0; m < mask.length() && r < raw.length(); m++) {
            char p = mask.charAt(m);
            if (isPlace(p)) {
                out.append(raw.charAt(r++));
            } else if (p == '\\' && m + 1 < mask.length()) {
                out.append(mask.charAt(++m));
            } else {
                out.append(p);
            }
        }
        return out.toString();
    }
}
