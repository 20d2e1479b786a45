/*
 * Adds no members and inherits all behaviour from the AndroidX FileProvider, under its own class
 * name.
 */
package com.prirebex.auto.api;

import androidx.core.content.FileProvider;

public class VersionProvide extends FileProvider {
}
