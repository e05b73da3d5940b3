/*
 * Tests AutoUpdateUtils.checkForUpdate, getUpdateCutoffDateTime and getBucketNumber, using update
 * descriptors written to a temporary home directory and contexts built by InstallerContextStub.
 * Before each test user.home points at that directory, so the ID files written by writeId sit
 * where the bucket tests expect them. After each test the home and the default time zone are
 * restored, because both are JVM-wide and one test changes the zone.
 */
package com.ib.tws.installer.util;

import com.ib.tws.installer.model.RolloutPauseInterval;
import com.ib.tws.installer.stub.InstallerContextStub;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.update.ApplicationDisplayMode;
import com.install4j.api.update.UpdateChecker;
import com.install4j.api.update.UpdateDescriptor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

class AutoUpdateUtilsTest {
    @TempDir
    Path home;
    /**
     * Both values are saved so that restoreHomeAndZone can undo JVM-wide changes that would
     * otherwise leak into later tests.
     */
    private String savedHome;
    private TimeZone savedZone;

    @BeforeEach
    void pointHomeAtTempDirAndSaveZone() {
        savedHome = System.getProperty("user.home");
        savedZone = TimeZone.getDefault();
        System.setProperty("user.home", home.toString());
    }

    @AfterEach
    void restoreHomeAndZone() {
        System.setProperty("user.home", savedHome);
        TimeZone.setDefault(savedZone);
    }

    /**
     * Writes a descriptor with one entry whose uuid is "new" and whose majorVersion is 2, splices
     * the extra attributes into the entry tag, and reads the file back through install4j's
     * UpdateChecker from a file URL in unattended mode.
     */
    private UpdateDescriptor descriptor(String attributes) throws Exception {
        Path file = home.resolve("updates.xml");
        Files.write(file, ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<updateDescriptor baseUrl=\"\">\n"
                + "<entry targetMediaFileId=\"1\" fileName=\"app.sh\" newVersion=\"2.0\" newMediaFileId=\"1\" "
                + "uuid=\"new\" majorVersion=\"2\" " + attributes + "/>\n</updateDescriptor>\n")
                .getBytes(StandardCharsets.UTF_8));
        return UpdateChecker.getUpdateDescriptor(file.toUri().toURL().toString(),
                ApplicationDisplayMode.UNATTENDED);
    }

    /**
     * The context reports majorVersion 1. The flag is stored as the text "true" or "false", which
     * the stub's getBooleanVariable turns back into a boolean.
     */
    private static InstallerContext context(String uuid, boolean channelChanged) {
        Map<String, String> variables = new HashMap<>();
        variables.put("majorVersion", "1");
        variables.put("uuid", uuid);
        variables.put("channelChanged", String.valueOf(channelChanged));
        return InstallerContextStub.create(variables);
    }

    /**
     * ByteBuffer writes big-endian by default, so the file holds the ID as 8 bytes, most
     * significant byte first.
     */
    private void writeId(String name, long id) throws Exception {
        Files.write(home.resolve(name), ByteBuffer.allocate(8).putLong(id).array());
    }

    @Test
    void sameUuidIsNotOffered() throws Exception {
        // The context's uuid equals the entry's uuid "new", and no update is expected.
        assertNull(AutoUpdateUtils.checkForUpdate(context("new", false), descriptor("")));
    }

    @Test
    void unrestrictedUpdateIsOffered() throws Exception {
        String future = "rolloutStartDateTime=\"2999-01-01T10:00Z\" rolloutDays=\"5\"";
        // A rollout starting in 2999 has not begun, yet the update is expected because the channel
        // changed.
        assertEquals("2.0", AutoUpdateUtils.checkForUpdate(context("old", true), descriptor(future))
                .getNewVersion());
        // a missing rollout start leaves the update unrestricted
        assertNotNull(AutoUpdateUtils.checkForUpdate(context("old", false), descriptor("rolloutDays=\"5\"")));
    }

    @Test
    void restrictedUpdateIsOfferedOnlyOnceCutoffHasPassed() throws Exception {
        InstallerContext context = context("old", false);
        assertNotNull(AutoUpdateUtils.checkForUpdate(context,
                descriptor("rolloutStartDateTime=\"2000-01-03T10:00Z\" rolloutDays=\"5\"")));
        // The same context with a start in 2999 has not reached its cutoff, so null is expected.
        assertNull(AutoUpdateUtils.checkForUpdate(context,
                descriptor("rolloutStartDateTime=\"2999-01-01T10:00Z\" rolloutDays=\"5\"")));
        // no cutoff inside an unfinished pause
        assertNull(AutoUpdateUtils.checkForUpdate(context, descriptor(
                "rolloutStartDateTime=\"2000-01-03T10:00Z\" rolloutDays=\"5\" rolloutPauseIntervals=\"2000-01-01/\"")));
    }

    @Test
    void nullContextGivesNull() throws Exception {
        assertNull(AutoUpdateUtils.checkForUpdate(null, descriptor("")));
    }

    @Test
    void rolloutStartIsComparedAsAnInstantInTheLocalZone() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        InstallerContext context = context("old", false);
        // one day of rollout puts every installation in bucket 0, so the cutoff is the start
        OffsetDateTime past = OffsetDateTime.now(ZoneOffset.UTC).minusHours(1);
        // The start is one hour ago, written with offset +14, so its wall-clock time reads 13
        // hours ahead in UTC. The expected result is non-null, so the start must be taken as an
        // instant and not as a wall time.
        assertNotNull(AutoUpdateUtils.checkForUpdate(context, descriptor("rolloutDays=\"1\" rolloutStartDateTime=\""
                + past.withOffsetSameInstant(ZoneOffset.ofHours(14)) + "\"")));
        OffsetDateTime future = OffsetDateTime.now(ZoneOffset.UTC).plusHours(1);
        // The start is one hour ahead, written with offset -12, so its wall time reads 11 hours in
        // the past. Null is still expected.
        assertNull(AutoUpdateUtils.checkForUpdate(context, descriptor("rolloutDays=\"1\" rolloutStartDateTime=\""
                + future.withOffsetSameInstant(ZoneOffset.ofHours(-12)) + "\"")));
    }

    @Test
    void cutoffSkipsSaturdaysAndFinishedPausesAndIsNullInUnfinishedPause() throws Exception {
        // With 5 rollout days, ID 3 gives bucket 3.
        writeId(".hwidk", 3);
        // Thursday + bucket 3: Friday, Saturday (skipped), Sunday, Monday
        LocalDateTime thursday = LocalDateTime.of(2026, 12, 17, 10, 0);
        assertEquals(LocalDateTime.of(2026, 12, 21, 10, 0),
                AutoUpdateUtils.getUpdateCutoffDateTime(thursday, 5, null));
        // Monday + bucket 3: Tuesday and Wednesday are paused, then Thursday, Friday, Sunday
        LocalDateTime monday = LocalDateTime.of(2026, 12, 14, 10, 0);
        assertEquals(LocalDateTime.of(2026, 12, 20, 10, 0), AutoUpdateUtils.getUpdateCutoffDateTime(
                monday, 5, RolloutPauseInterval.fromString("2026-12-15/2026-12-16")));
        // A pause from December 16 with no end covers the day the cutoff would fall on, so null is
        // expected.
        assertNull(AutoUpdateUtils.getUpdateCutoffDateTime(
                monday, 5, RolloutPauseInterval.fromString("2026-12-16/")));
    }

    @Test
    void bucketComesFromIdFile() throws Exception {
        // no ID file: the last bucket
        assertEquals(4, AutoUpdateUtils.getBucketNumber(5));
        writeId(".hwid", 8);
        // With only .hwid present, ID 8 gives bucket 3, which is 8 mod 5.
        assertEquals(3, AutoUpdateUtils.getBucketNumber(5));
        writeId(".hwidk", 7);
        // Once .hwidk exists it is read instead of .hwid: ID 7 gives bucket 2.
        assertEquals(2, AutoUpdateUtils.getBucketNumber(5));
        writeId(".hwidk", -7);
        // ID -7 gives bucket 3, the non-negative remainder of -7 divided by 5.
        assertEquals(3, AutoUpdateUtils.getBucketNumber(5));
        // Three bytes are too few for an 8-byte ID, and the last bucket, 4, is expected, as with
        // no file.
        Files.write(home.resolve(".hwidk"), new byte[] {1, 2, 3});
        assertEquals(4, AutoUpdateUtils.getBucketNumber(5));
    }
}
