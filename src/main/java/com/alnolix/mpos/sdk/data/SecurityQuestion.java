/*
 * Pairs a question id with an answer and, when built with three arguments, with the question text.
 * The two-argument form leaves question null, which is why that field alone is not final.
 */
package com.alnolix.mpos.sdk.data;

public class SecurityQuestion {

    private final Integer questionId;
    private String question;
    private final String answer;

    public SecurityQuestion(Integer questionId, String question, String answer) {
        this.questionId = questionId;
        this.question = question;
        this.answer = answer;
    }
    public SecurityQuestion(Integer questionId, String answer) {
        this.questionId = questionId;
        this.answer = answer;
    }

    public String getAnswer() {
        return answer;
    }

    public String getQuestion() {
        return question;
    }

    /**
     * Returns a primitive int, so the stored Integer is unboxed here and a null questionId throws
     * NullPointerException.
     */
    public int getQuestionId() {
        return questionId;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("SecurityQuestion{");
        sb.append("questionId=").append(questionId);
        sb.append(", question='").append(question).append('\'');
        sb.append(", answer='").append(answer).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
