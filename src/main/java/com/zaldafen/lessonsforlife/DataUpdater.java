package com.zaldafen.lessonsforlife;

/**
 * Background refresh of the daily quotes, as the updater job runs it.
 */
interface DataUpdater {
    /**
     * Blocks until at least the first quote is cached, or the timeout passes.
     *
     * @return whether the first quote arrived
     */
    boolean waitForFirstQuote(long timeout);
}
