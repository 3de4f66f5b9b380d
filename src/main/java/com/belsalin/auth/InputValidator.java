/*
 * Checks sign-up and profile form text against fixed length and pattern rules, and shows the
 * result on Android EditText fields. Each rule has a pure isValid* predicate. A validate*Field
 * wrapper calls the predicate once, then sets or clears the field's error text and switches
 * between the normal and error background drawables, returning the same boolean. The add*Watcher
 * methods attach a TextWatcher that reruns the predicate after every edit, but it only toggles the
 * background and clears errors, so error text is only ever set by a validate* call. Regex patterns
 * are compiled lazily into static fields on first use and reused after that.
 */
package com.belsalin.auth;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.EditText;

import com.taldaro.brc.R;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.regex.Pattern;

/**
 * All members are static, so callers use it without creating an instance.
 */
public class InputValidator {

  /**
   * Each of the four patterns stays null until its isValid* method first runs, then holds the
   * compiled expression for the rest of the process.
   */
  private static Pattern idPattern;
  private static Pattern emailPattern;
  private static Pattern phonePattern;
  private static Pattern passwordPattern;

  /**
   * Returns isValidCode's result and mirrors it on the field: a valid code clears any error and
   * restores the normal background, while an invalid one shows the invalid-code message on the
   * error background.
   */
  public static boolean validateCode(Context context, EditText editText, String code) {

    boolean valid = isValidCode(code);

    if (valid) {

      editText.setError(null);
      editText.setBackgroundResource(R.drawable.common_input_bg);
    } else {

      editText.setError(context.getString(R.string.auth_invalid_code));
      editText.setBackgroundResource(R.drawable.common_input_error_bg);
    }

    return valid;
  }

  /**
   * Only the length counts, so any six characters pass: "ab12!?" is accepted and "12345" is not. A
   * null code throws NullPointerException on length().
   */
  public static boolean isValidCode(String code) {

    return code.length() == 6;
  }

  /**
   * Passes day 0, which the lenient default Calendar rolls back to the last day of the previous
   * month. For example, year 2000 with month 5 (June, zero-based) gives midnight UTC on 31 May
   * 2000.
   */
  public static long birthdayMillis(int year, int month) {

    return dateToMillis(year, month, 0);
  }

  /**
   * month is zero-based, as in Calendar.MONTH. Fixing the zone to GMT makes the result midnight
   * UTC whatever the device zone is, which matches loadProfile reading it back in GMT.
   */
  public static long dateToMillis(int year, int month, int day) {

    Calendar calendar = Calendar.getInstance();
    calendar.setTimeZone(TimeZone.getTimeZone("GMT+0:00"));
    calendar.set(Calendar.YEAR, year);
    calendar.set(Calendar.MONTH, month);
    calendar.set(Calendar.DAY_OF_MONTH, day);
    // getInstance starts from the current instant, so every field down to milliseconds must be
    // zeroed or the current time of day would leak into the result.
    calendar.set(Calendar.HOUR_OF_DAY, 0);
    calendar.set(Calendar.MINUTE, 0);
    calendar.set(Calendar.SECOND, 0);
    calendar.set(Calendar.MILLISECOND, 0);

    return calendar.getTimeInMillis();
  }

  /**
   * Same flow as validateCode, using the email rule and the invalid-email message.
   */
  public static boolean validateEmailField(Context context, EditText editText, String email) {

    boolean valid = isValidEmail(email);

    if (valid) {

      editText.setError(null);
      editText.setBackgroundResource(R.drawable.common_input_bg);
    } else {

      editText.setError(context.getString(R.string.auth_invalid_email));
      editText.setBackgroundResource(R.drawable.common_input_error_bg);
    }

    return valid;
  }

  public static boolean isValidEmail(String email) {

    if (emailPattern == null) {

      emailPattern = Pattern.compile("^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*(\\.[A-Za-z]{2,})$");
    }

    return emailPattern.matcher(email).matches();
  }

  /**
   * Same flow as validateCode, using the ID rule and the invalid-ID message.
   */
  public static boolean validateIdField(Context context, EditText editText, String id) {

    boolean valid = isValidId(id);

    if (valid) {

      editText.setError(null);
      editText.setBackgroundResource(R.drawable.common_input_bg);
    } else {

      editText.setError(context.getString(R.string.auth_invalid_id));
      editText.setBackgroundResource(R.drawable.common_input_error_bg);
    }

    return valid;
  }

  /**
   * An ID is one leading ASCII letter followed by 3 to 11 letters or digits, so 4 to 12 characters
   * in all. For example, "abc1" passes while "1abc" and "abc" fail.
   */
  public static boolean isValidId(String id) {

    if (idPattern == null) {

      idPattern = Pattern.compile("^[A-Za-z][A-Za-z0-9]{3,11}$");
    }

    return idPattern.matcher(id).matches();
  }

  /**
   * Inclusive bounds, shared by isValidName and by the message choice in validateNameField.
   */
  private static final int MIN_NAME_LENGTH = 2;
  private static final int MAX_NAME_LENGTH = 20;

  /**
   * Unlike the other wrappers, this one picks among three messages by cause. TextUtils.isEmpty
   * catches a null or empty name before any length() call, so it gets the generic message instead
   * of throwing. A 1-character name gets the too-short message and a 21-character one the too-long
   * message.
   */
  public static boolean validateNameField(Context context, EditText editText, String name) {

    boolean valid = isValidName(name);

    if (valid) {

      editText.setError(null);
      editText.setBackgroundResource(R.drawable.common_input_bg);
    } else {

      if (TextUtils.isEmpty(name)) {
        editText.setError(context.getString(R.string.auth_invalid_name));
      } else if (name.length() < MIN_NAME_LENGTH) {
        editText.setError(context.getString(R.string.auth_invalid_name_length_short));
      } else if (name.length() > MAX_NAME_LENGTH) {
        editText.setError(context.getString(R.string.auth_invalid_name_length_exceed));
      }

      editText.setBackgroundResource(R.drawable.common_input_error_bg);
    }

    return valid;
  }

  /**
   * Treats null as length 0, so it returns false rather than throwing. Length counts UTF-16 chars:
   * "ab" and any 20-character string pass, while 1 or 21 characters fail.
   */
  public static boolean isValidName(String name) {

    int nameLength = name == null? 0 : name.length();

    return nameLength >= MIN_NAME_LENGTH &&
      nameLength <= MAX_NAME_LENGTH;
  }

  /**
   * Checks the rule on primaryValue first and compares with confirmValue only if that passes. A
   * rule failure marks just the primary field and leaves the confirm field as it was. A mismatch
   * marks both fields and turns the result to false.
   */
  public static boolean validatePasswordConfirm(Context context, EditText primary, EditText confirm, String primaryValue, String confirmValue) {
    boolean valid;
    valid = isValidPassword(primaryValue);

    if (valid) {

      primary.setError(null);
      primary.setBackgroundResource(R.drawable.common_input_bg);

      // primaryValue has already matched the pattern and so is non-null here; a null confirmValue
      // simply counts as unequal.
      if (primaryValue.equals(confirmValue)) {

        primary.setError(null);
        primary.setBackgroundResource(R.drawable.common_input_bg);
        confirm.setError(null);
        confirm.setBackgroundResource(R.drawable.common_input_bg);
      } else {
        primary.setError(context.getString(R.string.auth_invalid_password_unequal));
        primary.setBackgroundResource(R.drawable.common_input_error_bg);
        confirm.setError(context.getString(R.string.auth_invalid_password_unequal));
        confirm.setBackgroundResource(R.drawable.common_input_error_bg);

        valid = false;
      }
    } else {

      primary.setError(context.getString(R.string.auth_invalid_password));
      primary.setBackgroundResource(R.drawable.common_input_error_bg);
    }
    return valid;
  }

  /**
   * Same flow as validateCode, using the password rule and the invalid-password message.
   */
  public static boolean validatePasswordField(Context context, EditText editText, String password) {

    boolean valid = isValidPassword(password);

    if (valid) {

      editText.setError(null);
      editText.setBackgroundResource(R.drawable.common_input_bg);
    } else {

      editText.setError(context.getString(R.string.auth_invalid_password));
      editText.setBackgroundResource(R.drawable.common_input_error_bg);
    }

    return valid;
  }

  /**
   * Accepts any 6 to 24 characters other than line terminators, which '.' excludes by default.
   * matches() needs the whole string to fit, so a 25-character password fails even though the
   * group could match a prefix.
   */
  public static boolean isValidPassword(String password) {

    if (passwordPattern == null) {
      passwordPattern = Pattern.compile("(.{6,24})");
    }

    return passwordPattern.matcher(password).matches();
  }

  /**
   * Every phone failure shows the same empty-phone message, whatever the cause.
   */
  public static boolean validatePhoneField(Context context, EditText editText, String phone) {

    boolean valid = isValidPhone(phone);

    if (valid) {

      editText.setError(null);
      editText.setBackgroundResource(R.drawable.common_input_bg);
    } else {

      editText.setError(context.getString(R.string.auth_invalid_phone_empty));
      editText.setBackgroundResource(R.drawable.common_input_error_bg);
    }

    return valid;
  }

  /**
   * Exactly 11 characters of any kind: "01012345678" passes and a 10-digit number fails.
   */
  public static boolean isValidPhone(String phone) {

    if (phonePattern == null) {

      phonePattern = Pattern.compile("(.{11})");
    }

    return phonePattern.matcher(phone).matches();
  }

  /**
   * The anonymous watcher captures editText and restyles it after every change. Only
   * afterTextChanged does any work, and it sees the full text after each edit.
   */
  public static void addCodeWatcher(EditText editText) {


    editText.addTextChangedListener(new TextWatcher() {

      @Override
      public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

      }

      @Override
      public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

      }

      @Override
      public void afterTextChanged(Editable editable) {

        if (InputValidator.isValidCode(editable.toString())) {

          editText.setError(null);
          editText.setBackgroundResource(R.drawable.common_input_bg);
        } else {

          // An invalid state here only changes the background and leaves the error message alone.
          // A message set by an earlier validate* call therefore stays until the text becomes
          // valid.
          editText.setBackgroundResource(R.drawable.common_input_error_bg);
        }
      }
    });
  }

  /**
   * Same watcher pattern as addCodeWatcher, using the email rule.
   */
  public static void addEmailWatcher(EditText editText) {


    editText.addTextChangedListener(new TextWatcher() {

      @Override
      public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

      }

      @Override
      public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

      }

      @Override
      public void afterTextChanged(Editable editable) {

        if (InputValidator.isValidEmail(editable.toString())) {

          editText.setError(null);
          editText.setBackgroundResource(R.drawable.common_input_bg);
        } else {

          editText.setBackgroundResource(R.drawable.common_input_error_bg);
        }
      }
    });
  }

  /**
   * Same watcher pattern as addCodeWatcher, using the ID rule.
   */
  public static void addIdWatcher(EditText editText) {


    editText.addTextChangedListener(new TextWatcher() {

      @Override
      public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

      }

      @Override
      public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

      }

      @Override
      public void afterTextChanged(Editable editable) {

        if (InputValidator.isValidId(editable.toString())) {

          editText.setError(null);
          editText.setBackgroundResource(R.drawable.common_input_bg);
        } else {

          editText.setBackgroundResource(R.drawable.common_input_error_bg);
        }
      }
    });
  }

  /**
   * Same watcher pattern as addCodeWatcher, using the name rule; an emptied field turns to the
   * error background.
   */
  public static void addNameWatcher(EditText editText) {


    editText.addTextChangedListener(new TextWatcher() {

      @Override
      public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

      }

      @Override
      public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

      }

      @Override
      public void afterTextChanged(Editable editable) {

        if (InputValidator.isValidName(editable.toString())) {

          editText.setError(null);
          editText.setBackgroundResource(R.drawable.common_input_bg);
        } else {

          editText.setBackgroundResource(R.drawable.common_input_error_bg);
        }
      }
    });
  }

  public static void addPasswordWatcher(EditText editText) {

    // Applied once when the watcher is attached; it changes only the font, not validation.
    editText.setTypeface(Typeface.DEFAULT);
    editText.addTextChangedListener(new TextWatcher() {

      @Override
      public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

      }

      @Override
      public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

      }

      @Override
      public void afterTextChanged(Editable editable) {

        if (InputValidator.isValidPassword(editable.toString())) {

          editText.setError(null);
          editText.setBackgroundResource(R.drawable.common_input_bg);
        } else {

          editText.setBackgroundResource(R.drawable.common_input_error_bg);
        }
      }
    });
  }

  /**
   * Same watcher pattern as addCodeWatcher, using the 11-character phone rule.
   */
  public static void addPhoneWatcher(EditText editText) {

    editText.addTextChangedListener(new TextWatcher() {

      @Override
      public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

      }

      @Override
      public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

      }

      @Override
      public void afterTextChanged(Editable editable) {

        if (InputValidator.isValidPhone(editable.toString())) {

          editText.setError(null);
          editText.setBackgroundResource(R.drawable.common_input_bg);
        } else {

          editText.setBackgroundResource(R.drawable.common_input_error_bg);
        }
      }
    });
  }
}
