package com.zalvenex.jobs;

import com.zalvenex.AppTestCase;
import com.zalvenex.R;
import com.zalvenex.controller.DataAccessController;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class AccountJobsTest extends AppTestCase {

    @Test
    public void logInWithIdAndPassword() throws Exception {
        account("alice1");
        logIn("alice1", PASSWORD);
        assertEquals(string(R.string.login_welcome_message), dialogText());
        DataAccessController dac = DataAccessController.getInstance();
        assertEquals("alice1", dac.getUsername());
        assertTrue(dac.isUserLoggedIn());
    }

    @Test
    public void loginErrorsFromTheServer() throws Exception {
        account("alice2");
        logIn("alice2", "wrongpass1");
        assertEquals(string(R.string.login_wrong_credentials), dialogText());
        server.setAccountState("alice2", "SUSPENDED");
        logIn("alice2", PASSWORD);
        assertEquals(string(R.string.login_suspended_account_json), dialogText());
    }
}
