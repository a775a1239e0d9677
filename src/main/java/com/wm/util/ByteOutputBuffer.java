package com.wm.util;

public class ByteOutputBuffer {
}
