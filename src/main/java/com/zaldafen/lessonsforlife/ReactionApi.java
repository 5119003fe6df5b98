package com.zaldafen.lessonsforlife;

/**
 * Reaction counts kept per item key. The fetch and vote calls can block and be interrupted.
 */
public interface ReactionApi {
    boolean exists(String key);

    Long removeUpvote(String key) throws InterruptedException;

    Long fetchTotal(String key) throws InterruptedException;

    Long upvote(String key) throws InterruptedException;
}
