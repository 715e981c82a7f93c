/*
 * Plain item number, revision and marketing number for a part.
 */
package com.jalrivio.ruskin.data.arena;

public record ArenaItem(String number, String revision, String marketingPartNumber) { }
