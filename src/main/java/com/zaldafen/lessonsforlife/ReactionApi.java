package com.zaldafen.lessonsforlife;

/**
 * Reaction counts kept per locale. The fetch and upvote calls can block and be interrupted.
 */
public interface ReactionApi {
    boolean exists(String locale);

    Long fetchCount(String locale) throws InterruptedException;

    Long fetchTotal(String locale) throws InterruptedException;

    Long upvote(String locale) throws InterruptedException;
}
