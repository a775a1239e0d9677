package com.wm.util;

public class FIFO {
}
