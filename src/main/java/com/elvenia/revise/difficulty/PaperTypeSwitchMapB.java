/*
 * Builds the same two ExamMode-ordinal tables as PaperTypeSwitchMapA. The first keeps Revision 1,
 * Assessment 2 and TimeAttack 3, while the second reverses them to TimeAttack 1, Assessment 2 and
 * Revision 3. Any ordinal left unassigned stays 0.
 */
package com.elvenia.revise.difficulty;

import com.elvenia.revise.model.ExamMode;

// Ordinal lookup tables for switches over PaperType.
public final class PaperTypeSwitchMapB {
  public static final int[] $SwitchMap$com$elvenia$revise$model$PaperType = new int[ExamMode.values().length];
  public static final int[] $SwitchMap$com$elvenia$revise$model$PaperType$;

  static {
    $SwitchMap$com$elvenia$revise$model$PaperType[ExamMode.Revision.ordinal()] = 1;
    $SwitchMap$com$elvenia$revise$model$PaperType[ExamMode.Assessment.ordinal()] = 2;
    $SwitchMap$com$elvenia$revise$model$PaperType[ExamMode.TimeAttack.ordinal()] = 3;
    $SwitchMap$com$elvenia$revise$model$PaperType$ = new int[ExamMode.values().length];
    $SwitchMap$com$elvenia$revise$model$PaperType$[ExamMode.TimeAttack.ordinal()] = 1;
    $SwitchMap$com$elvenia$revise$model$PaperType$[ExamMode.Assessment.ordinal()] = 2;
    $SwitchMap$com$elvenia$revise$model$PaperType$[ExamMode.Revision.ordinal()] = 3;
  }
}
