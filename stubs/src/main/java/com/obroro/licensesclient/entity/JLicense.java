/*
 * Stand-in for the maker's licence client library, which no package registry serves. The licence
 * server cannot be had, so every licence read is refused.
 */
package com.obroro.licensesclient.entity;

public class JLicense {
}
