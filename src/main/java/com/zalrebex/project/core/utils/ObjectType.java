package com.zalrebex.project.core.utils;

import com.zalrebex.project.core.enums.ObjTypesEnum;

/** An item of a mixed list (contacts, messages, gallery entries …) that names its kind. */
public interface ObjectType {
    ObjTypesEnum getType();
}
