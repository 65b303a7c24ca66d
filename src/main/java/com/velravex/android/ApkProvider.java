/*
 * An empty FileProvider subclass that inherits all of its behaviour unchanged.
 */
package com.velravex.android;

import androidx.core.content.FileProvider;

public final class ApkProvider extends FileProvider { }
