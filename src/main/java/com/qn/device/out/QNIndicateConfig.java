package com.qn.device.out;

/**
 * Which indicators a scale shows to a user; a user carries it as given.
 */
public class QNIndicateConfig {
}
