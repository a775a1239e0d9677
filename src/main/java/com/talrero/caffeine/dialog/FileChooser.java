package com.talrero.caffeine.dialog;

import com.talrero.caffeine.ApplicationMediator;

import java.awt.im.InputContext;

import javax.swing.JFileChooser;

public class FileChooser extends JFileChooser
{
	public FileChooser(){
		super();
	}	

	public FileChooser(String lastDirectoryUsed){
		super(lastDirectoryUsed);
	}
	
	/**
	* Returns the input context to be used by this component.
	*
	* @return the input context for the component.
	*/
	@Override
	public InputContext getInputContext() {
		// Uses the mediator's dialog parent's input context when there is one, so the chooser
		// shares input context with the rest of the application.
		InputContext context = super.getInputContext();
		if(ApplicationMediator.getInstance().getParentForDialog() != null) {
			context = ApplicationMediator.getInstance().getParentForDialog().getInputContext();
		}
		return context;
	}
}
