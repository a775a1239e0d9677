package com.wm.util.io;

public class Console {
}
