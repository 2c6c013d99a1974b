/*
 * Tests of MRGSUsers against StandInServer. After setUserId, a userLogin request goes out, and an
 * email set while no user was current is sent afterwards with that user's id and the device's
 * OpenUDID. User JSON data and cheater marks are sent for the current user. The await helper
 * checks the requests the server has received every 50 ms for up to 20 seconds.
 */
package games.my.mrgs.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSUser;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.TestSdk;
import games.my.mrgs.stub.StandInServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UsersTest {

    /**
     * Matches on the action and on value appearing as a substring of the raw body; key is used
     * only in the failure message. Among the matches, the first one the server recorded is
     * returned.
     */
    private static JSONObject await(StandInServer server, String action, String key, String value) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            for (StandInServer.Received received : server.received()) {
                if (action.equals(received.action) && received.body.contains(value)) return received.bodyObject();
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no " + action + " with " + key + "=" + value);
    }

    @Test
    public void setUserIdSendsLoginAndThePendingEmail() throws Exception {
        StandInServer server = TestSdk.start();
        MRGSUsers users = MRGSUsers.getInstance();
        // Logs out first so the test starts with no current user, as the next assertion requires.
        users.logoutCurrentUser();
        assertNull(users.getCurrentUserId());
        users.setEmail("player@example.com");   // no user yet: held

        users.setUserId("user-1");
        JSONObject login = await(server, "userLogin", "userId", "user-1").getJSONObject("user");
        MRGSUser user = users.getCurrentUser();
        assertEquals("user-1", user.getUserId());
        // The registerTime sent in the login must equal the registration time kept on the local
        // user.
        assertEquals(user.getRegistrationTime(), login.getInt("registerTime"));

        JSONObject email = await(server, "email", "email", "player@example.com");
        assertEquals("user-1", email.getString("userId"));
        List<String> openUdid = new ArrayList<>();
        // The list is read straight after the call, so this relies on the callback running
        // synchronously once the OpenUDID is known; otherwise get(0) throws
        // IndexOutOfBoundsException.
        MRGSDevice.getInstance().getOpenUDID(openUdid::add);
        assertEquals(openUdid.get(0), email.getString("deviceId"));

        users.logoutCurrentUser();
        assertNull(users.getCurrentUserId());
    }

    @Test
    public void userDataAndCheaterMarksGoOutForTheCurrentUser() throws Exception {
        StandInServer server = TestSdk.start();
        MRGSUsers users = MRGSUsers.getInstance();
        String id = users.generateUserIdentifier();
        // Every call must produce a new identifier.
        assertNotEquals(id, users.generateUserIdentifier());
        users.setUserId(id);
        assertNotNull(users.getCurrentUserIdOptional().orElse(null));
        users.sendUserJsonData("{\"level\":7}");
        // The two numbers must come back as params want=10 and have=99, and the request is found
        // by the comment "speed".
        users.markUserAsCheater(10, 99, "speed");
        JSONObject data = await(server, "userJsonData", "userId", id);
        assertEquals("{\"level\":7}", data.getString("jsonDada"));
        JSONObject cheater = await(server, "userCheater", "comment", "speed").getJSONObject("params");
        assertEquals(10, cheater.getInt("want"));
        assertEquals(99, cheater.getInt("have"));
    }
}
