package com.ib.tws.installer.util;

import com.ib.tws.installer.model.RolloutPauseInterval;
import com.install4j.api.Util;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.update.UpdateDescriptor;
import com.install4j.api.update.UpdateDescriptorEntry;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.ParseException;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.HashSet;
import java.util.Set;

/**
 * Utilities that can be used in installer/updater to support automatic updates.
 */
public final class AutoUpdateUtils {
    // context variable and update descriptor entry attribute names
    public static String MAJOR_VERSION = "majorVersion";
    public static String UUID = "uuid";
    public static String CHANNEL_CHANGED = "channelChanged";
    public static String CHANNEL = "channel";
    public static String ROLLOUT_START_DATE_TIME = "rolloutStartDateTime";
    public static String ROLLOUT_DAYS = "rolloutDays";
    public static String ROLLOUT_PAUSE_INTERVALS = "rolloutPauseIntervals";
    
    /** Prevents instantiation. */
    private AutoUpdateUtils() {}
    
    /**
     * Checks if there's update available that is suitable for installation.
     * <p>
     * Only the first entry of the descriptor is checked. If its uuid matches the current one,
     * no update is available.
     * <p>
     * The update is restricted by rollout rules only if the entry specifies rolloutStartDateTime and
     * a positive rolloutDays, the entry's majorVersion is greater than the current one and the channel
     * has not been changed. A restricted update is allowed only once the cutoff date and time
     * calculated by {@link #getUpdateCutoffDateTime} has been reached.
     * 
     * <h3>Context variables</h3>
     * <table border='1'>
     * <tr><th style='text-align: center;'>Name</th><th style='text-align: center;'>Description</th></tr>
     * <tr><td>majorVersion</td><td>Current major version (compiler variable).</td></tr>
     * <tr><td>uuid</td><td>Installation UUID string (compiler variable).</td></tr>
     * <tr><td>channelChanged</td><td>A boolean variable indicating whether user has changed
     *      installation channel.</td></tr>
     * <tr><td>channel</td><td>Installation channel.</td></tr>
     * </table>
     *
     * <h3>Update descriptor entry attributes</h3>
     * <table border='1'>
     * <tr><th style='text-align: center;'>Name</th><th style='text-align: center;'>Description</th></tr>
     * <tr><td>majorVersion</td><td>A major version of the entry.</td></tr>
     * <tr><td>uuid</td><td>A universally unique identifier of the update descriptor.</td></tr>
     * <tr><td>rolloutStartDateTime</td><td>Zoned date and time to start automatic updates rollout from.</td></tr>
     * <tr><td>rolloutDays</td><td>Number of days to apply rollout for. During this period only part
     *      of users are allowed to update.</td></tr>
     * <tr><td>rolloutPauseIntervals</td><td>Optional rollout pause date intervals.</td></tr>
     * </table>
     *
     * @param context an installer context; if it's {@code null}, then an error message is logged and
     *      {@code null} is returned.
     * @param descriptor an update descriptor.
     * @return a suitable descriptor entry or {@code null} if there's no suitable update.
     */
    public static UpdateDescriptorEntry checkForUpdate(InstallerContext context,
            UpdateDescriptor descriptor) {
        if (context == null) {
            log("Installer context is null.");
            return null;
        }
        if (descriptor == null) {
            log("Update descriptor is null.");
            return null;
        }
        UpdateDescriptorEntry[] entries = descriptor.getEntries();
        if (entries == null || entries.length == 0) {
            log("Update descriptor has no entries.");
            return null;
        }
        UpdateDescriptorEntry entry = entries[0];
        String currentUuid = context.getCompilerVariable(UUID);
        boolean channelChanged = context.getBooleanVariable(CHANNEL_CHANGED);
        // Integer.parseInt is not guarded here. A missing or non-numeric compiler variable throws
        // NumberFormatException to the caller.
        int currentMajorVersion =
                Integer.parseInt(context.getCompilerVariable(MAJOR_VERSION));
        log("Checking if update is available [currentUuid=%s,channel=%s,channelChanged=%b,"
                + "currentVersion=%s,currentMajorVersion=%s]...", currentUuid, context.getVariable(CHANNEL),
            channelChanged, context.getVersion(), currentMajorVersion);
        String uuid = entry.getAdditionalAttribute(UUID, "");
        int majorVersion = Integer.parseInt(entry.getAdditionalAttribute(MAJOR_VERSION, "0"));
        LocalDateTime rolloutStartDateTime = getRolloutStartDateTime(entry);
        int rolloutDays = Integer.parseInt(entry.getAdditionalAttribute(ROLLOUT_DAYS, "0"));
        Set<RolloutPauseInterval> rolloutPauseIntervals = getRolloutPauseIntervals(entry);
        log("-> uuid=%s,version=%s,majorVersion=%d,rolloutStartDateTime=%s,rolloutDays=%d,"
                + "rolloutPauseIntervals=%s", uuid, entry.getNewVersion(), majorVersion,
            rolloutStartDateTime, rolloutDays, rolloutPauseIntervals);
        // An equal uuid means this descriptor is already installed. A missing uuid attribute
        // becomes "", which is compared as is.
        if (uuid.equals(currentUuid)) {
            log("Update not found.");
            return null;
        }
        // If any of these conditions is false, the entry is returned at once with no rollout
        // check. A missing majorVersion attribute defaults to 0 and a missing rolloutDays defaults
        // to 0, and either default leaves the update unrestricted.
        boolean updateRestricted = rolloutStartDateTime != null && rolloutDays > 0
                && majorVersion > currentMajorVersion && !channelChanged;
        log("Found an update [restricted=%b].", updateRestricted);
        if (!updateRestricted) {
            log("Updating is allowed.");
            return entry;
        }
        // the update needs to be restricted by some conditions
        log("Checking if updating is allowed...");
        boolean updateAllowed = true;
        LocalDateTime cutoffDateTime =
                getUpdateCutoffDateTime(rolloutStartDateTime, rolloutDays, rolloutPauseIntervals);
        if (cutoffDateTime != null) {
            String dateStr = DateFormatUtils.formatDateTime(cutoffDateTime);
            // An update is allowed when the current time is equal to or after the cutoff.
            if (!LocalDateTime.now().isBefore(cutoffDateTime)) {
                log("Updating is allowed since %s.", dateStr);
            } else {
                log("Updating is not allowed until %s.", dateStr);
                updateAllowed = false;
            }
        } else {
            log("Updating is not allowed.");
            updateAllowed = false;
        }
        return updateAllowed ? entry : null;
    }

    /**
     * Calculates and returns a date and time after which update is considered as allowed for the current
     * installation. For each step up to the bucket number one day is added, skipping Saturdays and
     * finished pause intervals.
     *
     * @param rolloutStartDateTime a date and time to start automatic updates rollout from.
     * @param rolloutDays a number of days to apply rollout for.
     * @param rolloutPauseIntervals a set of rollout pause intervals.
     * @return a cutoff date and time or {@code null} if it falls into an unfinished pause interval.
     */
    public static LocalDateTime getUpdateCutoffDateTime(LocalDateTime rolloutStartDateTime,
            int rolloutDays, Set<RolloutPauseInterval> rolloutPauseIntervals) {
        DateTimeFormatter df = DateFormatUtils.getDateTimeFormatter();
        // rolloutStartDateTime must not be null, because it is formatted below. checkForUpdate
        // calls this only after its null check.
        LocalDateTime cutoffDateTime = rolloutStartDateTime;
        int bucketNo = getBucketNumber(rolloutDays);
        log("Calculating update cutoff date time [rolloutStartDateTime=%s,rolloutDays=%d,"
                + "rolloutPauseIntervals=%s,bucketNo=%d]...", rolloutStartDateTime.format(df),
            rolloutDays, rolloutPauseIntervals, bucketNo);
        // A null or empty set skips all pause lookups. Only Saturdays are skipped then.
        boolean useRolloutPauses = rolloutPauseIntervals != null && !rolloutPauseIntervals.isEmpty();
        for (int i = 1; cutoffDateTime != null && i <= bucketNo; i++) {
            boolean repeat;
            do {
                repeat = false;
                // Each pass adds one day. A Saturday or a finished pause sets repeat, which adds
                // another day for the same bucket step, so only non-Saturday days outside pauses
                // count. Example: start Thursday 10:00 with bucket 3 gives Friday, Saturday
                // (skipped), Sunday, Monday, so the cutoff is Monday 10:00.
                cutoffDateTime = cutoffDateTime.plusDays(1);
                log("#%d: cutoffDateTime=%s", i, cutoffDateTime.format(df));
                if (cutoffDateTime.getDayOfWeek().equals(DayOfWeek.SATURDAY)) {
                    log("%s falls on Saturday - checking the next day...", cutoffDateTime.format(df));
                    repeat = true;
                    // In a do-while, continue goes to the condition check. With repeat set, the
                    // loop runs again and does not leave the step.
                    continue;
                }
                if (!useRolloutPauses) {
                    continue;
                }
                LocalDate upgradeDate = cutoffDateTime.toLocalDate();
                RolloutPauseInterval pause = findFinishedPause(rolloutPauseIntervals, upgradeDate);
                if (pause != null) {
                    // Jumps to the pause end date and keeps the time of day. The repeat then adds
                    // one more day, so the next candidate is the day after the pause ends, and the
                    // jump does not use up a step.
                    LocalDateTime newDateTime =
                            LocalDateTime.of(pause.getEndDate(), cutoffDateTime.toLocalTime());
                    log("%s belongs to finished pause interval '%s' - setting cutoffDateTime to %s.",
                        cutoffDateTime.format(df), pause, newDateTime.format(df));
                    cutoffDateTime = newDateTime;
                    repeat = true;
                    continue;
                }
                pause = findUnfinishedPause(rolloutPauseIntervals, upgradeDate);
                if (pause != null) {
                    log("%s belongs to unfinished pause interval '%s' - cutoff date "
                            + "time is not available.", cutoffDateTime.format(df), pause);
                    // Null clears repeat and also stops the outer loop, so the method returns
                    // null. The caller treats null as not allowed.
                    cutoffDateTime = null;
                }
            } while (repeat);
        }
        return cutoffDateTime;
    }
    
    /**
     * Reads random ID from the ID file in the user directory.
     * 
     * @return random ID.
     * @throws IOException if an I/O error occurs. 
     */
    public static BigInteger readRandomId() throws IOException {
    	Path idFile = getIdFile();
    	log("Reading ID from '%s'...", idFile.toAbsolutePath());
    	// read 8 bytes
    	try (InputStream in = Files.newInputStream(idFile)) {
    		byte[] b = new byte[8];
    		int off = 0;
    		int n;
    		// A single read may return fewer bytes than asked, so reading continues until 8 bytes
    		// are in or the stream ends.
    		while (off < b.length && (n = in.read(b, off, b.length - off)) != -1) {
    			off += n;
    		}
    		// A file shorter than 8 bytes is an error. getBucketNumber catches it and falls back
    		// to the last bucket.
    		if (off != b.length) {
    			throw new IOException("EOF reached while reading");
    		}
    		BigInteger randomId = new BigInteger(b);
    		log("randomId=%d", randomId);
    		return randomId;
    	}
    }
    
    /**
     * Returns a path to the file where random ID is stored.
     * 
     * @return random ID file.
     */
    public static Path getIdFile() {
    	// the ID file is looked up in the user directory in the following order:
    	// 1) hwidk (Windows) or .hwidk (otherwise)
    	// 2) hwid (Windows) or .hwid (otherwise)
    	Path userDir = Paths.get(System.getProperty("user.home"));
    	// check the first option
    	Path idFile = userDir.resolve(Util.isWindows() ? "hwidk" : ".hwidk");
    	// The fallback file is not checked. If it cannot be read either, readRandomId fails with
    	// IOException.
    	if (!Files.isReadable(idFile)) {
    		// if cannot read hwidk, then read hwid
    		idFile = userDir.resolve(Util.isWindows() ? "hwid" : ".hwid");
    	}
    	return idFile;
    }
    
    /**
     * Returns a rollout update bucket number from 0 to {@code rolloutDays} - 1.
     * 
     * @param rolloutDays a number of rollout days.
     * @return rollout bucket number.
     */
    public static int getBucketNumber(int rolloutDays) {
    	// If the ID cannot be read, the last bucket is used, which gives the latest cutoff. With
    	// no positive rolloutDays, bucket 0 is returned.
    	int result = rolloutDays > 0 ? rolloutDays - 1 : 0;
    	if (rolloutDays > 0) {
    		try {
    			BigInteger randomId = readRandomId();
    			// The bytes are read as a signed value, so randomId may be negative.
    			// BigInteger.mod never returns a negative result, so the bucket stays in
    			// 0..rolloutDays-1. Example: an ID of -7 with rolloutDays 5 gives bucket 3.
    			result = randomId.mod(BigInteger.valueOf(rolloutDays)).intValue();
    		} catch (IOException e) {
    			log("Error reading random ID: %s.", e.getMessage());
    		}
    	}
    	return result;
    }
    
    /**
     * Logs a formatted message at info level.
     *
     * @param msg a message to log.
     * @param args a list of arguments referenced by the format specifiers in the format string.
     */
    public static void log(String msg, Object... args) {
        // msg is a format string, so a literal percent sign in it has to be written as %%.
        Util.logInfo(null, String.format(msg, args));
    }

    /**
     * Reads and returns rollout start date and time from update descriptor entry. 
     *
     * @param entry update descriptor entry.
     * @return rollout start date and time or {@code null} if it cannot be parsed.
     */
    private static LocalDateTime getRolloutStartDateTime(UpdateDescriptorEntry entry) {
        LocalDateTime result = null;
        String value = entry.getAdditionalAttribute(ROLLOUT_START_DATE_TIME, "");
        try {
            ZonedDateTime zdt = DateFormatUtils.parseZonedDateTime(value);
            // The instant is converted to the local zone, since that value is later compared
            // with LocalDateTime.now().
            result = zdt.withZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime();
        } catch (DateTimeParseException e) {
            log("Invalid rollout start date time: %s.", value);
        }
        return result;
    }

    /**
     * Reads and returns rollout pause intervals from update descriptor entry.
     * 
     * @param entry update descriptor entry.
     * @return rollout pause intervals.
     */
    private static Set<RolloutPauseInterval> getRolloutPauseIntervals(UpdateDescriptorEntry entry) {
        // If the value cannot be parsed, an empty set is returned, and rollout runs without
        // pauses.
        Set<RolloutPauseInterval> result = new HashSet<>();
        String value = entry.getAdditionalAttribute(ROLLOUT_PAUSE_INTERVALS, "");
        try {
            result = RolloutPauseInterval.fromString(value);
        } catch (ParseException e) {
            log("Invalid rollout pause intervals: '%s'.", value);
        }
        return result;
    }

    /**
     * Searches for and returns a finished rollout pause interval having a specified date in its range.
     * 
     * @param rolloutPauses a set of pause intervals to search in.
     * @param date a date to search for.
     * @return found finished interval or {@code null} if nothing have been found.
     */
    private static RolloutPauseInterval findFinishedPause(Set<RolloutPauseInterval> rolloutPauses, LocalDate date) {
        // When intervals overlap, the one picked depends on the set's iteration order.
        return rolloutPauses.stream()
                .filter(rp -> rp.contains(date) && rp.isFinishedInterval())
                .findFirst()
                .orElse(null);
    }

    /**
     * Searches for and returns an unfinished rollout pause interval having a specified date in its range.
     * 
     * @param rolloutPauses a set of pause intervals to search in.
     * @param date a date to search for.
     * @return found unfinished interval or {@code null} if nothing have been found.
     */
    private static RolloutPauseInterval findUnfinishedPause(Set<RolloutPauseInterval> rolloutPauses, LocalDate date) {
        return rolloutPauses.stream()
                .filter(rp -> rp.contains(date) && !rp.isFinishedInterval())
                .findFirst()
                .orElse(null);
    }
}
