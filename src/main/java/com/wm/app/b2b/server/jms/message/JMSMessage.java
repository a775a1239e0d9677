/*
 * Carries the result of decoding a JMS message: the document built by a coder, the message ID,
 * delivery count, activation ID, a type string and, optionally, the raw JMS message.
 * DefaultMessageCoder fills in the document and metadata, while SimpleMessageCoder stores only the
 * raw message and metadata, leaving the document null. getValues and getAsData present type, data
 * and msgId as a three-entry document, and getIDataContainer nests the data under
 * MESSAGE_CONTAINER.
 */
package com.wm.app.b2b.server.jms.message;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.msg.Header;
import com.wm.msg.IMessage;
import com.wm.util.Values;

import javax.jms.Message;

public class JMSMessage implements IMessage {
	
	private IData _data;
	private Message _message;
	private String _msgID;
	private String _type;
	/**
	 * Set by the coders to JMSXDeliveryCount, to 1 for a first delivery, or to -1 when a
	 * redelivered message carries no count.
	 */
	private int _deliveryCount;
	private String _activationID;
	
	public static final String 
		KEY_HDR = "header", 
		KEY_DATA = "data", 
		KEY_TYPE = "type",
		KEY_CODER = "coder",
		KEY_DATA_SRC = "dataSource",
		KEY_MSGID = "msgId";

	/**
	 * Key under which the message data is placed in the container returned by getIDataContainer().
	 */
	public static final String MESSAGE_CONTAINER = "JMSMessage";


	public Message getMessage() {
		return _message;
	}

	public void setMessage(Message _message) {
		this._message = _message;
	}

	public int getDeliveryCount() {
		return _deliveryCount;
	}

	public void setDeliveryCount(int deliveryCount) {
		_deliveryCount = deliveryCount;
	}

	public String getMsgID() {
		return _msgID;
	}
	
	public String getActivationID() {
		return _activationID;
	}
	
	public void setActivationID(String activationId) {
		this._activationID = activationId;
	}
	
	
	/* (non-Javadoc)
	 * @see com.wm.msg.IMessage#getValues()
	 */
	@Override
	public Values getValues() {
		return (Values.use(getAsData()));
	}


	/* (non-Javadoc)
	 * @see com.wm.msg.IMessage#getAsData()
	 */
	@Override
	public IData getAsData() {

		// Built from the field values at call time, so setters called later do not change a result
		// already returned.
		Object[][] entries = {
			{ KEY_TYPE,  _type },
			{ KEY_DATA,  _data },
			{ KEY_MSGID, _msgID }
		};
		return  (IDataFactory.create(entries));
	}
	
	
	@Override
	public void setMsgID(String msgID) {
		_msgID = msgID;
	}


	@Override
	public Object getData() {
		return (_data);
	}
	



	@Override
	public IData getIData() {
		return (_data);
	}
	
	
	/* (non-Javadoc)
	 * @see com.wm.msg.IMessage#getIDataContainer()
	 */
	@Override
	public IData getIDataContainer() {
		// With no data, null is returned rather than an empty container, so callers must check for
		// it.
		if (_data == null) {
			return null;
		} 
		else {
		    IData inputs = IDataFactory.create();
		    IDataCursor inputsCr = inputs.getCursor();
		    // On a new, empty document, insertAfter makes the data its only entry.
		    inputsCr.insertAfter(MESSAGE_CONTAINER, _data);
		    inputsCr.destroy();
		    return inputs;
		}
	}


	@Override
	public void setData(Object data) {
		// The cast throws ClassCastException for any argument that is not IData; null is accepted.
		_data = (IData) data;
	}

	public void setIData(IData data) {
		_data = data;		
	}
	
	
	/* (non-Javadoc)
	 * @see com.wm.msg.IMessage#getHeader(java.lang.String)
	 */
	@Override
	public Header getHeader(String name) {
		// The name is ignored; each call returns a new, empty Header.
		return (new Header());
	}


	/* (non-Javadoc)
	 * @see com.wm.msg.IMessage#getHeaders()
	 */
	@Override
	public Header[] getHeaders() {
		return (new Header[] { new Header() } );
	}

	public String getType() {
		return _type;
	}

	public void setType(String type) {
		_type = type;
	}

}
