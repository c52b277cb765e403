/*
 * Checks the hub menus opened by the hub key packet and by the bare /jeremistensura command. The
 * player GUI lists five sections in a fixed order, and held abilities or a returner phase add
 * more. The Admin Console opens only at permission level 2, and that level is checked again when
 * an entry is clicked. Menus print as '[menu Name] TITLE' followed by numbered lines, and click()
 * finds an entry's number by its text.
 */
package com.jz.jeremistensura.gui;

import static com.jz.jeremistensura.TestServer.player;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.TestServer;
import com.jz.jeremistensura.network.HubNetwork;

import dev.architectury.networking.NetworkManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class HubMenusTest {
    /** The J key (or the Admin Console key) pressed on the player's client; the stand-in takes the packet as from the client it last sent to. */
    private static String press(String name, boolean admin) {
        // Sending this player a packet first makes them the last client sent to, so the HubKey
        // packet below is read as theirs; one tick lets the server handle it.
        HubNetwork.sendJudgementCutscene(player(name), 0, 0, "");
        NetworkManager.sendToServer(new HubNetwork.HubKey(admin));
        return TestServer.run("tick");
    }

    /** Clicks the entry of the player's open menu whose printed line contains the text. */
    private static String click(String name, String out, String text) {
        // Matches a line that starts with two spaces, a number and a period, then the literal
        // text; for '  3. SPONSOR' group 1 is '3'.
        Matcher line = Pattern.compile("(?m)^  (\\d+)\\. " + Pattern.quote(text)).matcher(out);
        assertTrue(line.find(), out);
        return TestServer.run("click " + name + " " + line.group(1));
    }

    @Test
    void theJKeyAndTheCommandOpenThePlayerGui() {
        TestServer.run("join HubAnn");
        for (String out : new String[]{press("HubAnn", false), TestServer.run("HubAnn /jeremistensura")}) {
            // Both ways of opening must print the same five entries, numbered 0 to 4, in this
            // order.
            assertTrue(out.matches("(?s).*\\[menu HubAnn] PLAYER GUI\n  0\\. SCENARIOS.*\n  1\\. STORY ARCHIVE.*\n  2\\. SHOP.*\n  3\\. SPONSOR.*\n  4\\. NEBULA.*"), out);
            // A fresh player holds none of the package sections, so none of their entries may
            // appear.
            assertFalse(out.contains("RETURNER") || out.contains("DAWN OF CREATION") || out.contains("CONSTELLATION"), out);
        }
        String out = TestServer.run("HubAnn /jeremistensura");
        assertTrue(click("HubAnn", out, "SCENARIOS").contains("[menu HubAnn] SCENARIOS"));
        out = click("HubAnn", TestServer.run("HubAnn /jeremistensura"), "SPONSOR");
        assertTrue(out.contains("[menu HubAnn] SPONSOR"), out);
        assertTrue(click("HubAnn", out, "STATUS").contains("[HubAnn] You do not have a Sponsor."));
    }

    @Test
    void theStoryArchiveLeadsBackToThePlayerGui() {
        TestServer.run("join HubSto");
        String out = click("HubSto", TestServer.run("HubSto /jeremistensura"), "STORY ARCHIVE");
        assertTrue(click("HubSto", out, "Back").contains("[menu HubSto] PLAYER GUI"), out);
    }

    @Test
    void heldPackagesAddTheirSections() {
        // Granting dawn_of_creation and setting the returner phase adds the DAWN OF CREATION and
        // RETURNER entries. Their numbers aren't fixed, so click() finds them by text.
        TestServer.run("join HubGod op", "HubGod /tensura edit HubGod ability grant jeremis_tensura:dawn_of_creation",
                "/jeremistensura admin returner setphase HubGod summoned_hero");
        String out = click("HubGod", TestServer.run("HubGod /jeremistensura"), "DAWN OF CREATION");
        assertTrue(out.contains("[menu HubGod] DAWN OF CREATION"), out);
        assertTrue(click("HubGod", out, "WORLD CREATOR").contains("[menu HubGod] World Creator"));
        out = click("HubGod", TestServer.run("HubGod /jeremistensura"), "RETURNER");
        assertTrue(out.contains("[menu HubGod] RETURNER"), out);
        assertTrue(click("HubGod", out, "STATUS").contains("[HubGod] Returner — summoned hero"));
    }

    @Test
    void theAdminConsoleIsForOperatorsOnly() {
        TestServer.run("join HubOp op", "join HubBob");
        String out = press("HubBob", true);
        // A player without operator rights gets the permission message and no menu at all.
        assertTrue(out.contains("[HubBob] The Admin Console requires permission level 2."), out);
        assertFalse(out.contains("[menu HubBob]"), out);

        out = press("HubOp", true);
        assertTrue(out.matches("(?s).*\\[menu HubOp] ADMIN CONSOLE\n  0\\. PLAYER GUI.*\n  1\\. PAID SERVICE - Dormant.*"
                + "\n  2\\. REGIONAL SCENARIO.*\n  3\\. KYRGIOS TRAINING.*\n  4\\. RELOAD CONFIGURATION.*"), out);
        assertTrue(click("HubOp", out, "RELOAD CONFIGURATION").contains("[HubOp] Jeremi's Tensura configuration reloaded."));
        out = click("HubOp", press("HubOp", true), "REGIONAL SCENARIO");
        assertTrue(out.contains("[menu HubOp] REGIONAL SCENARIO") && out.contains(". Historical - "), out);
        // Clicking an entry starting 'F - ' in the regional list must lead to the Regional
        // Scenarios output.
        assertTrue(click("HubOp", out, "F - ").contains("[HubOp] Regional Scenarios"), out);

        // A menu left open after the permission is gone no longer serves admin actions.
        out = press("HubOp", true);
        // Permission is dropped after the console menu is printed but before its entry is clicked,
        // so the click itself must check the level again.
        player("HubOp").setPermissionLevel(0);
        out = click("HubOp", out, "PLAYER GUI");
        assertTrue(out.contains("[HubOp] The Admin Console requires permission level 2.") && !out.contains("[menu HubOp]"), out);
    }
}
