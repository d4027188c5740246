/*
 * Unit-tests the static CheckInput validators, each of which returns null for valid input and an
 * error message otherwise.
 */
package jp.zalvano.kumatoku.common;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The input rules that device change (user code, transfer password) and the special member ID rest on. */
public class CheckInputTest {

    @Test
    public void transferPasswordIsSixToTwelveHalfWidthCharacters() {
        // Six and twelve characters are accepted. Five and thirteen get the length message, and a
        // full-width digit gets the type message even at six characters.
        assertNull(CheckInput.checkPassword("abc123"));
        assertNull(CheckInput.checkPassword("abcdef123456"));
        assertEquals("パスワードを入力してください", CheckInput.checkPassword(""));
        assertEquals("パスワードは6文字以上10文字以下で入力してください", CheckInput.checkPassword("abc12"));
        assertEquals("パスワードは6文字以上10文字以下で入力してください", CheckInput.checkPassword("abcdef1234567"));
        assertEquals("パスワードの型が不正です", CheckInput.checkPassword("abc12３"));
    }

    @Test
    public void idIsSixToEightCharactersWithALetterOrDigit() {
        // Nine characters get the length message. Six symbols have a valid length but fail the
        // half-width letters-and-digits rule.
        assertNull(CheckInput.checkInputId("123456"));
        assertEquals("IDを入力してください", CheckInput.checkInputId(""));
        assertEquals("IDは6〜8文字で入力してください", CheckInput.checkInputId("123456789"));
        assertEquals("IDは半角英数字で入力してください", CheckInput.checkInputId("!!!!!!"));
    }

    @Test
    public void userCodeMustNotBeEmpty() {
        // Only emptiness is tested here; a non-empty code returns null.
        assertNull(CheckInput.checkUserCode("12345678"));
        assertEquals("ユーザーコードを入力してください", CheckInput.checkUserCode(""));
    }
}
