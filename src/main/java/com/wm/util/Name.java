package com.wm.util;

public class Name {
}
