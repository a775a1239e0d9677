package com.wm.util;

public class QName {
}
