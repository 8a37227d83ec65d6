/*
 * A FileProvider subclass adding no behaviour of its own.
 */
package com.quarolio.bd_keyboard_pro;

import androidx.core.content.FileProvider;

public final class MeetingFileProvider extends FileProvider {
}
