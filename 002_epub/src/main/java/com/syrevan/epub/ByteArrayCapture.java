package com.syrevan.epub;

import java.io.ByteArrayOutputStream;

/** The stream a page image is compressed into. */
class ByteArrayCapture extends ByteArrayOutputStream {
}
