package com.wm.util;

public class List {
}
