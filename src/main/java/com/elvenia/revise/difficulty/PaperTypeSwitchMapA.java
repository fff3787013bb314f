/*
 * Builds two int tables indexed by ExamMode ordinal, each mapping a mode to a small case number.
 * The second table is sized and filled inside the static block, like the first. Both give Revision
 * 1, Assessment 2 and TimeAttack 3, and any ordinal left unassigned stays 0.
 */
package com.elvenia.revise.difficulty;

import com.elvenia.revise.model.ExamMode;

// Ordinal lookup tables for switches over PaperType.
public final class PaperTypeSwitchMapA {
  public static final int[] $SwitchMap$com$elvenia$revise$model$PaperType = new int[ExamMode.values().length];
  public static final int[] $SwitchMap$com$elvenia$revise$model$PaperType$;

  static {
    $SwitchMap$com$elvenia$revise$model$PaperType[ExamMode.Revision.ordinal()] = 1;
    $SwitchMap$com$elvenia$revise$model$PaperType[ExamMode.Assessment.ordinal()] = 2;
    $SwitchMap$com$elvenia$revise$model$PaperType[ExamMode.TimeAttack.ordinal()] = 3;
    $SwitchMap$com$elvenia$revise$model$PaperType$ = new int[ExamMode.values().length];
    $SwitchMap$com$elvenia$revise$model$PaperType$[ExamMode.Revision.ordinal()] = 1;
    $SwitchMap$com$elvenia$revise$model$PaperType$[ExamMode.Assessment.ordinal()] = 2;
    $SwitchMap$com$elvenia$revise$model$PaperType$[ExamMode.TimeAttack.ordinal()] = 3;
  }
}
