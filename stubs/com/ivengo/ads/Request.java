/*
 * Stand-in for the ad SDK's Request (com.ivengo.ads): an ad request with no targeting.
 */
package com.ivengo.ads;

public class Request {
}
