package com.idtechproducts.device;

/**
 * Stand-in for ID TECH's VP3300 device SDK, which drives the real card reader over Bluetooth and
 * can't be had here. See SimulatedReader.
 * A reader's audio settings; nothing here reads them.
 */
public class StructConfigParameters {
}
