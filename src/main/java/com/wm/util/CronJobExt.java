package com.wm.util;

public class CronJobExt {
}
