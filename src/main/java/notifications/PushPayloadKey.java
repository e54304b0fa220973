/*
 * The constant names, read through name(), serve as JSON keys and type values in the payloads
 * PushSender builds.
 */
package notifications;

public enum PushPayloadKey {
    topic,
    data,
    title,
    body,
    tooltip,
    type,
    id,
    usergoogleid,
    answered_question_id,
    question_asked_userid,
    username,
    type_new_question,
    type_new_answer,
    type_new_update,
}
