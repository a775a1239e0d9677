package com.wm.app.b2b.broker.conv;

import COM.activesw.api.client.BrokerAdminTypeDef;

/**
 * Maps the broker's field types to the Java wrapper types of object fields (0 any object,
 * 1 Boolean, 2 Byte, 3 Character, 4 Double, 5 Float, 6 Integer, 7 Long, 8 Short, 9 Date,
 * 10 byte[], 11 BigDecimal, 12 BigInteger, 13 XOP object) and back.
 */
class SimpleTypeMapper {

    static int getJavaWrapperType(short brokerType) {
        // Any broker type without a case here gives 0, any object.
        switch (brokerType) {
            case BrokerAdminTypeDef.FIELD_TYPE_BOOLEAN:      return 1;
            case BrokerAdminTypeDef.FIELD_TYPE_BYTE:         return 2;
            case BrokerAdminTypeDef.FIELD_TYPE_UNICODE_CHAR: return 3;
            case BrokerAdminTypeDef.FIELD_TYPE_DOUBLE:       return 4;
            case BrokerAdminTypeDef.FIELD_TYPE_FLOAT:        return 5;
            case BrokerAdminTypeDef.FIELD_TYPE_INT:          return 6;
            case BrokerAdminTypeDef.FIELD_TYPE_LONG:         return 7;
            case BrokerAdminTypeDef.FIELD_TYPE_SHORT:        return 8;
            case BrokerAdminTypeDef.FIELD_TYPE_DATE:         return 9;
            case BrokerAdminTypeDef.FIELD_TYPE_DECIMAL:      return 11;
            default:                                         return 0;
        }
    }

    /**
     * The broker type of an object field's values: objects without a broker type of their own
     * (any object, byte[], XOP objects) go as bytes, BigInteger as a decimal.
     */
    static short getBrokerType(int javaWrapperType) {
        // This does not undo getJavaWrapperType for every code. 12 (BigInteger) maps to a decimal,
        // which maps back to 11 (BigDecimal). 0, 10 and 13 map to bytes, which map back to 2
        // (Byte).
        switch (javaWrapperType) {
            case 1:  return BrokerAdminTypeDef.FIELD_TYPE_BOOLEAN;
            case 3:  return BrokerAdminTypeDef.FIELD_TYPE_UNICODE_CHAR;
            case 4:  return BrokerAdminTypeDef.FIELD_TYPE_DOUBLE;
            case 5:  return BrokerAdminTypeDef.FIELD_TYPE_FLOAT;
            case 6:  return BrokerAdminTypeDef.FIELD_TYPE_INT;
            case 7:  return BrokerAdminTypeDef.FIELD_TYPE_LONG;
            case 8:  return BrokerAdminTypeDef.FIELD_TYPE_SHORT;
            case 9:  return BrokerAdminTypeDef.FIELD_TYPE_DATE;
            case 11:
            case 12: return BrokerAdminTypeDef.FIELD_TYPE_DECIMAL;
            // 2 (Byte) falls through to here too, and this is its own broker type.
            default: return BrokerAdminTypeDef.FIELD_TYPE_BYTE;
        }
    }
}
