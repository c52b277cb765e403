/*
 * Checks the world-saved One for All record by calling it directly, with no commands. It covers
 * claiming, one contribution per generation, transfer, rollback, and whether state survives a save
 * and reload. Each test instance gets its own server and two random owner UUIDs.
 */
package com.jz.jeremistensura.skill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.Test;

class OneForAllSavedDataTest {
    /**
     * The server's printed output goes into a byte buffer that nothing reads.
     */
    private final MinecraftServer server = new MinecraftServer(new PrintStream(new ByteArrayOutputStream()));
    private final UUID first = UUID.randomUUID();
    private final UUID second = UUID.randomUUID();

    @Test
    void legacyComesBackAfterSaveAndLoad() {
        OneForAllSavedData data = OneForAllSavedData.get(server);
        assertTrue(data.claim(first, "Nana", 1));
        assertTrue(data.setContribution(first, "jeremis_tensura:reader"));
        assertTrue(data.transfer(first, second, "Toshinori"));

        // The save writes to data storage, and get afterwards must return a different object; so
        // equal values after it show the record came back through storage.
        server.overworld().getDataStorage().save();
        OneForAllSavedData loaded = OneForAllSavedData.get(server);

        assertNotSame(data, loaded);
        assertEquals(data.generations(second), loaded.generations(second));
        assertTrue(loaded.isCurrentOwner(second));
        assertFalse(loaded.isCurrentOwner(first));
        assertTrue(loaded.hasEverOwned(first));
        assertEquals(List.of("jeremis_tensura:reader"), loaded.storedSkillIds(second));
        // One transfer makes the receiver generation 2.
        assertEquals(2, loaded.generationNumber(second));
    }

    @Test
    void copyLimitPastOwnersAndOneContributionPerGeneration() {
        OneForAllSavedData data = OneForAllSavedData.get(server);
        assertTrue(data.claim(first, "Nana", 1));
        // With a copy limit of 1, a second claim is refused while the first lineage is active.
        assertFalse(data.claim(second, "Toshinori", 1));
        assertTrue(data.setContribution(first, "a:b"));
        // Only one contribution per generation is accepted, so the second id is rejected.
        assertFalse(data.setContribution(first, "a:c"));

        assertTrue(data.transfer(first, second, "Toshinori"));
        // Nana has owned it before, so passing it back is refused.
        assertFalse(data.transfer(second, first, "Nana"));
        // Rollback restores first as owner and wipes second from the ownership history.
        data.rollbackTransfer(first, second);
        assertTrue(data.isCurrentOwner(first));
        assertFalse(data.hasEverOwned(second));
    }
}
