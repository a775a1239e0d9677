package com.wm.util.classloader;

public class AdvisoryClassLoader {
}
