package com.wm.util.text;

public class Strings {
}
