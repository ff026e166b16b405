/*
 * Enum of user change kinds, each carrying its string code: ADD "1", UPDATE "2", DELETE "3".
 */
package kd.fi.fircm.common;

public enum UserChangeTypeEnum {

    ADD("1"),UPDATE("2"),DELETE("3");

    private String type;

    UserChangeTypeEnum(String type){
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
