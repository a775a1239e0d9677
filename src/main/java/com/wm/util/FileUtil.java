package com.wm.util;

public class FileUtil {
}
