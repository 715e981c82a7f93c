/**
 * Marks the whole charting.deprecated package as deprecated.
 */
@Deprecated
package com.jalrivio.ruskin.ui.charting.deprecated;
