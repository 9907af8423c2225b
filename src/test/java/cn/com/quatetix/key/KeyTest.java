/*
 * JUnit tests of the key's lifecycle and PINs through SWJAPI: opening and the package name,
 * reconnecting, closing and reopening, logging in and out, changing and unlocking PINs, reading
 * PIN status, and random bytes. PIN values and try counts live on the key rather than in any one
 * test, and JUnit runs these tests in no fixed order. So each test that alters a PIN or spends
 * tries puts the initial PINs and full counts back before it ends.
 */
package cn.com.quatetix.key;

import static org.junit.Assert.*;

import cn.com.quatetix.key.exception.SDKeyException;

import java.util.Arrays;

import org.junit.Test;

/** Opening, closing and PINs of the key, on the stand-in (initial PINs 12345678 and 88888888). */
public class KeyTest {

    private static final String USER_PIN = "12345678", ADMIN_PIN = "88888888";

    @Test
    public void opensTheKey() throws Exception {
        assertTrue(SWJAPI.setPackageName("cn.com.quatetix.test"));
        SWJAPI key = SWJAPI.getInstance();
        assertTrue(key.getOpenResult());
        assertTrue(key.checkValid());
        // Status type 2 is a summary string that starts with the package name set just above.
        assertTrue(key.getBJCAKeyParam(2).startsWith("package=cn.com.quatetix.test;"));
        assertSame(key, SWJAPI.getInstance());
        // An empty package name is refused with false rather than an exception.
        assertFalse(SWJAPI.setPackageName(""));
    }

    @Test
    public void reconnects() throws Exception {
        SWJAPI key = SWJAPI.getInstance();
        // hKey is the native handle; a reconnect must leave a different value behind.
        long old = key.hKey;
        assertTrue(key.reconnectKey());
        assertNotEquals(old, key.hKey);
        assertTrue(key.checkValid());
    }

    @Test
    public void closesAndReopens() throws Exception {
        SWJAPI key = SWJAPI.getInstance();
        // Once closed, the instance stays dead: checkValid is false, calls throw, and a second
        // close returns false. Only getInstance hands back a new, working instance.
        assertTrue(key.finalizeBjapi());
        assertFalse(key.checkValid());
        assertThrows(SDKeyException.class, () -> key.getBJCAKeyParam(2));
        assertFalse(key.finalizeBjapi());
        SWJAPI again = SWJAPI.getInstance();
        assertNotSame(key, again);
        assertTrue(again.checkValid());
    }

    @Test
    public void logsInAndOut() throws Exception {
        SWJAPI key = SWJAPI.getInstance();
        // login returns 1 while the PIN is still the initial one; changesPins expects 0 once it
        // has been changed.
        assertEquals(1, key.login(SWJAPI.PIN_TYPE_USER, USER_PIN));
        assertEquals(1, key.login(SWJAPI.PIN_TYPE_ADMIN, ADMIN_PIN));
        assertThrows(SDKeyException.class, () -> key.login(SWJAPI.PIN_TYPE_USER, "00000000"));
        // 7 is neither PIN type, so login throws.
        assertThrows(SDKeyException.class, () -> key.login(7, USER_PIN));
        assertEquals(0, key.logout());
        assertEquals(1, key.login(SWJAPI.PIN_TYPE_USER, USER_PIN));
    }

    @Test
    public void changesPins() throws Exception {
        SWJAPI key = SWJAPI.getInstance();
        // A wrong old PIN makes the change return false rather than throw.
        assertFalse(key.changeUserPin("00000000", "11111111"));
        assertTrue(key.changeUserPin(USER_PIN, "11111111"));
        assertEquals(0, key.login(SWJAPI.PIN_TYPE_USER, "11111111"));
        // Type 0 reports the user PIN: a full 10 tries after the successful login, and initial
        // false now that the PIN differs from its first value.
        assertEquals("tries=10;initial=false", key.getBJCAKeyParam(0));
        assertThrows(SDKeyException.class, () -> key.login(SWJAPI.PIN_TYPE_USER, USER_PIN));
        assertTrue(key.changeUserPin("11111111", USER_PIN));

        assertFalse(key.changeAdminPin("00000000", "22222222"));
        assertTrue(key.changeAdminPin(ADMIN_PIN, "22222222"));
        // Closing and reopening before the admin login shows that the changed admin PIN outlives
        // the handle.
        key.finalizeBjapi();
        SWJAPI again = SWJAPI.getInstance();
        assertEquals(0, again.login(SWJAPI.PIN_TYPE_ADMIN, "22222222"));
        assertTrue(again.unLockUserPass(USER_PIN));
        assertTrue(again.changeAdminPin("22222222", ADMIN_PIN));
        assertEquals(1, again.login(SWJAPI.PIN_TYPE_ADMIN, ADMIN_PIN));
    }

    @Test
    public void unlocksTheUserPin() throws Exception {
        // A fresh handle means no admin login from another test is in effect, which is why the
        // unlock two lines down must fail.
        SWJAPI.getInstance().finalizeBjapi();
        SWJAPI key = SWJAPI.getInstance();
        assertFalse(key.unLockUserPass("33333333"));
        // Ten wrong PINs use up every try, so after this even the right PIN is refused and
        // changeUserPin fails.
        for (int i = 0; i < 10; i++) {
            assertThrows(SDKeyException.class, () -> key.login(SWJAPI.PIN_TYPE_USER, "00000000"));
        }
        assertThrows(SDKeyException.class, () -> key.login(SWJAPI.PIN_TYPE_USER, USER_PIN));
        assertFalse(key.changeUserPin(USER_PIN, "44444444"));
        assertEquals(1, key.login(SWJAPI.PIN_TYPE_ADMIN, ADMIN_PIN));
        // With the admin logged in, the unlock sets the user PIN to the value given and makes it
        // usable again.
        assertTrue(key.unLockUserPass("33333333"));
        assertEquals(0, key.login(SWJAPI.PIN_TYPE_USER, "33333333"));
        assertTrue(key.changeUserPin("33333333", USER_PIN));
        // Leaves the user PIN at its initial value with a full try count for the other tests.
        assertTrue(key.unLockUserPass(USER_PIN));
    }

    @Test
    public void readsKeyInformation() throws Exception {
        SWJAPI key = SWJAPI.getInstance();
        // One wrong admin PIN costs an admin try only. Type 1 then shows 9 while the user count
        // stays at 10, and the right admin login brings it back to 10.
        assertThrows(SDKeyException.class, () -> key.login(SWJAPI.PIN_TYPE_ADMIN, "00000000"));
        assertEquals("tries=10;initial=true", key.getBJCAKeyParam(0));
        assertEquals("tries=9;initial=true", key.getBJCAKeyParam(1));
        key.login(SWJAPI.PIN_TYPE_ADMIN, ADMIN_PIN);
        assertEquals("tries=10;initial=true", key.getBJCAKeyParam(1));
        // 3 is no status type, so the call throws.
        assertThrows(SDKeyException.class, () -> key.getBJCAKeyParam(3));
    }

    @Test
    public void givesRandomBytes() {
        SWJAPI key = SWJAPI.getInstance();
        assertEquals(16, key.getRandom(16).length);
        // Two 16-byte draws would match only with odds of 2^-128, so equal arrays mean the bytes
        // are not random.
        assertFalse(Arrays.equals(key.getRandom(16), key.getRandom(16)));
    }
}
