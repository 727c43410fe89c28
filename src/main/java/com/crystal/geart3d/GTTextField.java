/*
 * An EditText with an editing flag, set through edit and read through isEditing, plus enums that
 * name keyboard kinds, text alignment and whether a field takes input or only shows text. The flag
 * is plain state: setting it changes nothing in the widget itself.
 */
package com.crystal.geart3d;

import android.content.Context;
import android.widget.EditText;

public class GTTextField extends EditText
{
    /**
     * Starts false; only edit changes it.
     */
    private boolean mIsEditing = false;

    // --------------------------------------------------------------------------
    public enum KEYBOARD_TYPE
    {
        KEYBOARD_TYPE_DEFAULT,                // 键盘显示英文符号和数字（默认）
        KEYBOARD_TYPE_ASCII_CAPABLE,        // 键盘显示英文符号
        KEYBOARD_TYPE_NUMBERS_AND_PUNCTUATION,    // 键盘显示数字和“.,&%#@()”符号
        KEYBOARD_TYPE_URL,                    // 键盘显示“.”
        KEYBOARD_TYPE_NUMBER_PAD,            // 键盘显示数字
        KEYBOARD_TYPE_PHONE_PAD,            // 键盘显示数字
        KEYBOARD_TYPE_NAME_PHONE_PAD,        // 键盘显示人名
        KEYBOARD_TYPE_EMAIL_ADDRESS,        // 键盘显示“@ .”符号
        KEYBOARD_TYPE_DECIMAL_PAD,            // 键盘显示“数字和.”
        KEYBOARD_TYPE_TWITTER,                // 键盘显示数字和英文符号以及@符号

        KEYBOARD_TYPE_ALPHA_BET,            // 键盘字母
    }

    /**
     * Two alignment choices, left and centered.
     */
    public enum ALIGNMENT
    {
        ALIGNMENT_LEFT, ALIGNMENT_CENTER,
    }

    /**
     * Distinguishes a field the user types into from one that only shows text.
     */
    public enum TYPE
    {
        TYPE_FIELD,        // 输入框
        TYPE_VIEW        // 输出框
    }

    // --------------------------------------------------------------------------
    public GTTextField(Context context)
    {
        super(context);
    }

    // --------------------------------------------------------------------------
    public void edit(boolean edit)
    {
        mIsEditing = edit;
    }

    // --------------------------------------------------------------------------
    public boolean isEditing()
    {
        return mIsEditing;
    }

}
