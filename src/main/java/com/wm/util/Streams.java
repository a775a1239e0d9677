package com.wm.util;

public class Streams {
}
