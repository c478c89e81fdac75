/*
 * Static checks for form input, built on the regex constants below. They return small int codes,
 * with zero meaning valid, or booleans. Each validate method tests in a fixed order (empty, then
 * length, then pattern), so only the first failing rule is reported. The remaining helpers take
 * the id inside parentheses from recipient entries, find a repeated id, test for a localized reply
 * prefix and replace characters in a message body.
 */
package com.zalvenex.controller;

import com.zalvenex.OnPageApp;
import com.zalvenex.R;

import es.dratafen.skeleton.util.GeneralUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Class responsible for validating field entries such as OPID, email, password and phone number.
 *
 */

public class ValidatorController {

    public static final int NO_ERROR = 0; // No error
    public static final int ERROR_EMPTY = 1; // Error form: empty field
    public static final int ERROR_EMAIL = 2; // Error form: email
    public static final int ERROR_SHORT = 3; // Error form: no long enough
    public static final int ERROR_BAD_CHARACTER = 4; // Error form: invalid character
    public static final int ERROR_DUPLICATE_ONPAGEID = 5; // Error form: duplicate OPID on list
    public static final int ERROR_BAD_FORMAT = 6; // Error form: bad format

    public static final String REGEX_VALID_EMAIL = "[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}"
            + "\\@"
            + "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}"
            + "(" + "\\." + "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}"
            + ")+";
    public static final String REGEX_VALID_OPID = "[a-zA-Z0-9]+";

    /**
     * Optional leading +, then digit groups joined by a single hyphen or space. For example, +34
     * 600-123 matches, but 600--123 does not. The digit count is checked separately in
     * validatePhoneNumber.
     */
    public static final String REGEX_VALID_PHONE_NUMBER = "^\\+?[0-9]+((\\-| )[0-9]+)*";

    public static final String REGEX_VALID_CHARACTERS = "[a-zA-Z0-9+\\-=\\*/:;\\(\\)$@?!.,’\\[\\]_~ ]+";
    public static final String REGEX_VALID_ONLY_LETTERS = "[a-zA-Z ]+";

    public static final String REGEX_VALID_PASSWORD = "[a-zA-Z0-9+\\-=\\*/:;\\(\\)$@?!.,’\\[\\]_~]+";

    //regex for sent message
    public static final String REGEX_SEND_MESSAGE_OPID = "[a-zA-Z0-9:,!.\\-= ]+(\\([a-zA-Z0-9:,!.\\-=]+\\))?(;[a-zA-Z0-9:,!.\\-= ]+(\\([a-zA-Z0-9:,!.\\-=]+\\))?)*;?";
    /**
     * These match any run of characters except line terminators, so a subject or body fails only
     * if it holds a newline or a similar character.
     */
    public static final String REGEX_SEND_MESSAGE_SUBJECT = ".*";
    public static final String REGEX_SEND_MESSAGE_BODY = ".*";
    public static final String REGEX_SEND_MESSAGE_REPLY = REGEX_SEND_MESSAGE_BODY;

    //replace
    public static final String REGEX_REPLACE_BAD_CHAR_BODY_MESSAGE = "[\\n\\r]";

    /**
     * Counts each digit the pattern finds and ignores separators. For example, "+34 600-123-4567"
     * gives 12. Input rejected by GeneralUtils.isNullOrEmpty gives 0.
     */
    public static int countDigits(String number) {

        int count = 0;

        if (!GeneralUtils.isNullOrEmpty(number)) {

            Pattern pattern = Pattern.compile("\\d");
            Matcher matcher = pattern.matcher(number);

            while (matcher.find()) {
                count++;
            }
        }

        return count;
    }

    /**
     * Length is checked before the email test, so any string under 5 characters is ERROR_SHORT
     * even if it holds bad characters. A full email address is reported as ERROR_EMAIL rather than
     * as bad characters.
     */
    public static int validateOnPageId(String onPageId) {

        int result = NO_ERROR;

        if (GeneralUtils.isNullOrEmpty(onPageId)) {
            result = ERROR_EMPTY;
        } else {
            if (onPageId.length() < 5) {
                result = ERROR_SHORT;
            } else if (onPageId.matches(REGEX_VALID_EMAIL)) {
                result = ERROR_EMAIL;
            } else if (!onPageId.matches(REGEX_VALID_OPID)) {
                result = ERROR_BAD_CHARACTER;
            }
        }

        return result;
    }

    /**
     * Needs at least 8 characters from the allowed set, which has no space. For example, "abc
     * 12345" is long enough but gives ERROR_BAD_CHARACTER.
     */
    public static int validatePass(String password) {

        int result = NO_ERROR;

        if (GeneralUtils.isNullOrEmpty(password)) {
            result = ERROR_EMPTY;
        } else {
            if (password.length() < 8) {
                result = ERROR_SHORT;
            } else if (!password.matches(REGEX_VALID_PASSWORD)) {
                result = ERROR_BAD_CHARACTER;
            }
        }

        return result;
    }

    /**
     * This function validate if Name field is empty, short or have bad characters.
     *
     * @param name to be checked
     * @return NO_ERROR if valid, ERROR CODE otherwise
     */
    public static int validateStringRegister(String name) {

        int result = NO_ERROR;

        if (GeneralUtils.isNullOrEmpty(name)) {
            result = ERROR_EMPTY;
        } else {

            // A single character is ERROR_SHORT. Longer names may hold only ASCII letters and
            // spaces, so digits or accented letters give ERROR_BAD_CHARACTER.
            if (name.length() < 2) {
                result = ERROR_SHORT;
            } else if (!name.matches(REGEX_VALID_ONLY_LETTERS)) {
                result = ERROR_BAD_CHARACTER;
            }
        }
        return result;
    }

    public static int validateEmail(String email) {

        int result = NO_ERROR;

        if (GeneralUtils.isNullOrEmpty(email)) {
            result = ERROR_EMPTY;
        } else if (!email.matches(REGEX_VALID_EMAIL)) {
            result = ERROR_BAD_FORMAT;
        }

        return result;
    }

    public static boolean isValidOpidOrEmail(String onPageIdOrEmail) {

        return validateOnPageId(onPageIdOrEmail) == ValidatorController.NO_ERROR
                || validateEmail(onPageIdOrEmail) == ValidatorController.NO_ERROR;
    }

    /**
     * An empty number counts as NO_ERROR, so the field is optional. A well-formed number with
     * fewer than 10 or more than 15 digits gives ERROR_SHORT in both cases. For example, "600 123
     * 456" has 9 digits.
     */
    public static int validatePhoneNumber(String number) {

        int result = NO_ERROR;

        if (!GeneralUtils.isNullOrEmpty(number)) {

            if (!number.matches(REGEX_VALID_PHONE_NUMBER)) {

                result = ERROR_BAD_FORMAT;

            } else {

                int length = countDigits(number);

                if (length < 10 || length > 15) {
                    result = ERROR_SHORT;
                }
            }
        }

        return result;
    }

    /**
     * Free Field Validation: checks the value only contains allowed characters.
     *
     * @param value text to be checked
     * @return true if valid, false otherwise
     */
    public static boolean isValidFreeField(String value) {

        // An empty string also fails, because the pattern needs at least one character.
        return value != null
                && value.matches(REGEX_VALID_CHARACTERS);
    }

    /**
     * Each entry is trimmed. If it holds '(', the id is the trimmed text between the first '(' and
     * the first ')' found from index 1. For example, " Ann (abc12) " gives "abc12". Entries
     * without '(' are kept whole.
     */
    public static List<String> getListValidOpids(List<String> opids) {

        List<String> validOpids = new ArrayList<String>();

        for (int x = 0; x < opids.size(); x++) {

            String rawOpid = opids.get(x).trim();

            if (rawOpid.indexOf('(') != -1) {

                int firstBrace = rawOpid.indexOf("(", 0);
                int lastBrace = rawOpid.indexOf(")", 1);

                String newOpid = rawOpid.substring(firstBrace + 1, lastBrace).trim();

                validOpids.add(newOpid);
            } else {
                validOpids.add(rawOpid);
            }
        }

        return validOpids;
    }

    public static String existDuplicateContacts(List<String> listValidOpids) {

        String listDuplicateOpids = "";
        String element;
        int occurrences;

        for (int x = 0; x < listValidOpids.size(); x++) {

            element = listValidOpids.get(x);
            // Starts at 1, and the inner loop also matches the element at its own index, so the
            // second equal entry is the one that triggers the append. For example, [a, b, a] gives
            // "a ".
            occurrences = 1;

            for (int y = 0; y < listValidOpids.size(); y++) {

                String elementToBeChecked = listValidOpids.get(y);

                if (element.equals(elementToBeChecked)) {

                    if (occurrences == 2) {
                        listDuplicateOpids = listDuplicateOpids + elementToBeChecked + " ";
                        break;
                    } else {
                        occurrences++;
                    }
                }
            }

            // Returns right after the first duplicate, so at most one id, followed by a space,
            // comes back. For example, [a, b, a, b] gives "a ", and a list with no repeats gives
            // an empty string.
            if (!listDuplicateOpids.equals("")) {
                return listDuplicateOpids;
            }
        }

        return listDuplicateOpids;
    }

    /**
     * True only when the subject begins with the reply prefix from resources; a subject that holds
     * the prefix further in returns false.
     */
    public static boolean isReFirstLetters(String subject) {
        boolean result = false;

        String replyCommand = OnPageApp.getAppContext().getString(R.string.replies_message_re);

        int indexOfReplyCommand = subject.indexOf(replyCommand, 0);

        if (indexOfReplyCommand == 0) {
            result = true;
        }

        return result;
    }

    /**
     * Keeps each character the body pattern matches, plus \n and \r, and turns every other line
     * terminator into a space, so the output is as long as the input.
     */
    public static String cleanBodyForValidation(String body) {

        StringBuffer cleanBody = new StringBuffer();

        for (int i = 0; i < body.length(); i++) {

            if (String.valueOf(body.charAt(i)).matches(ValidatorController.REGEX_SEND_MESSAGE_BODY) || body.charAt(i) == '\n' || body.charAt(i) == '\r') {

                cleanBody.append(body.charAt(i));

            } else {

                cleanBody.append(" ");
            }
        }

        return cleanBody.toString();
    }
}
