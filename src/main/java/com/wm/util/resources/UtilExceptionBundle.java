package com.wm.util.resources;

public class UtilExceptionBundle {
}
