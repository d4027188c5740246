/*
 * Declares ImagePostPagerAdapter with an empty body.
 */
package jp.zalvano.kumatoku.main;

public class ImagePostPagerAdapter {
}
