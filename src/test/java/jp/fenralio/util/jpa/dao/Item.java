package jp.fenralio.util.jpa.dao;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.validation.constraints.NotNull;

import java.sql.Timestamp;
import java.util.List;
import java.util.Set;

import jp.fenralio.lib.jpa.entity.AbstractEntity;

/** Test entity with a group field, a logical-delete flag and a unique code. */
@Entity
public class Item extends AbstractEntity {
  @Id Integer id;
  String groupId;
  @NotNull String title;
  Integer price;
  @Column(unique = true) String code;
  Timestamp createdAt;
  Boolean removed = false;

  public Item() {}

  /** A live item; createdAt is the price in days after the epoch. */
  public Item(Integer id, String groupId, String title, Integer price, String code) {
    this.id = id;
    this.groupId = groupId;
    this.title = title;
    this.price = price;
    this.code = code;
    this.createdAt = new Timestamp(price * 86_400_000L);
  }

  @Override
  public String getPkFieldName() {
    return "id";
  }

  @Override
  public String[] getFieldNameArr() {
    return new String[] {"id", "groupId", "title", "price", "code", "createdAt", "removed"};
  }

  @Override
  public Set<List<String>> getSetOfUniqueConstraintFieldList() {
    return Set.of(List.of("code"));
  }
}
