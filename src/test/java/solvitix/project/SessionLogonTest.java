package solvitix.project;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;

import palio.services.users.DesignerUser;
import standin.ServerFixture;

public class SessionLogonTest {
    @Rule
    public ServerFixture server = new ServerFixture();

    @After
    public void close() throws Exception {
        SessionFixture.closeAll();
    }

    @Test
    public void aDesignerLogsOn() throws Exception {
        Session session = SessionFixture.logOn(server, "anna", "anna");
        assertTrue(session.getUser() instanceof DesignerUser);
        assertNotNull(session.palio().context().get(palio.services.designer.PalioMetaData.types().getObjectId(1L)));
    }
}
