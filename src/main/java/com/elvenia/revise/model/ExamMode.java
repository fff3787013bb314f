/*
 * Three exam modes; their declaration order fixes each ordinal.
 */
package com.elvenia.revise.model;

public enum ExamMode  {
    Revision,
    Assessment,
    TimeAttack
}
