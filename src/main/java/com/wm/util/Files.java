package com.wm.util;

public class Files {
}
