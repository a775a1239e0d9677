package com.talrero.caffeine.obsolete;

import com.talrero.caffeine.api.extension.Extension;

/**
 *
 * ApplicationPlugIn interface defines the behaviour of plug-in that Caffeine can use to extend its Application level Menu.
 * 
 * <P>
 *
 */
public interface ApplicationPlugIn extends Extension
{


}
