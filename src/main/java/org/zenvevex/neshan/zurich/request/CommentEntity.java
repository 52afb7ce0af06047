/*
 * Holds one player comment with its rating as plain public fields, with a toString that prints
 * every field. The four-argument constructor never sets id, so it stays 0 until assigned directly.
 */
package org.zenvevex.neshan.zurich.request;

public class CommentEntity {
    public int id;
    public int playerId;
    public String playerName;
    public String text;
    public int rate;

    public CommentEntity() {

    }

    public CommentEntity(int playerId, String playerName, String text, int rate) {
        this.playerId = playerId;
        this.playerName = playerName;
        this.text = text;
        this.rate = rate;
    }

    @Override
    public String toString() {
        return "CommentEntity{" +
                "id=" + id +
                ", playerId=" + playerId +
                ", playerName='" + playerName + '\'' +
                ", text='" + text + '\'' +
                ", rate=" + rate +
                '}';
    }
}
