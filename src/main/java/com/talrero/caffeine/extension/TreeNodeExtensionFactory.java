package com.talrero.caffeine.extension;

import com.talrero.caffeine.i18n.CaffeineErrors;
import com.talrero.caffeine.i18n.CaffeineStrings;
import com.talrero.caffeine.utils.FormattedException;

import java.util.HashMap;

/** 
 * The registry that maintains a list of Factories and the classname of the
 * user objects these can be instantiated for.  The user just queries for a user
 * object class name and if it is found in the list, is asked to instantiate this.
 * The wrapper at the time gets a default wrapper from the factory and the custom
 * abstract wrapper implementation flow continues.  
 * The CaffeineTreeWrapper instance remains the interface that the custom wrappers are
 * expected to implement.
 */
public class TreeNodeExtensionFactory
{
	/**
	 * This is never assigned in the code here; all state is the static registry.
	 */
	private static TreeNodeExtensionFactory gtreeNodeFactory;
	/**
	 * The static map is shared with no synchronization; keys are user object class names and
	 * values are tree node class names.
	 */
	private static HashMap registry=new HashMap(10);
	
	
	private TreeNodeExtensionFactory(){
	}

	
	/**
	 * Registers a tree class name against a user object class name.  The system only
	 * supports one registration per user object type; a duplicate registration is
	 * reported through FormattedException.handle before the entry is overwritten.
	 * @param userobjectClassName - the class name of the user object
	 * @param treeClassName - the class name of the tree node to use for it
	 */
	public static final void register(String userobjectClassName,
										String treeClassName)throws FormattedException{
		String problem;
		String reason;

		// A duplicate is only reported; unless handle throws, the put below replaces the earlier
		// tree class.
		if(registry.containsKey(userobjectClassName)){
			problem= CaffeineStrings.FACTORY_REGISTRATION_PROBLEM;
			reason = CaffeineStrings.formatError(CaffeineErrors.DUPLICATE_FACTORY_REGISTRATION_ERROR,getFactoryExceptionArgs(userobjectClassName));
			FormattedException.handle(new Exception(reason),problem);
		}
		registry.put(userobjectClassName, treeClassName);
	}

	
	/**
	 * Two arguments for the error text: the duplicate user object class name, then this factory's
	 * class name.
	 */
	private static String[] getFactoryExceptionArgs(String userobjectClassName){
		String[] args=new String[2];

		args[0]=userobjectClassName;
		args[1]=TreeNodeExtensionFactory.class.getName();
		return args;
	}
	
}
