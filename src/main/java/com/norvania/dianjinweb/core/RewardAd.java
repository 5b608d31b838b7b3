/*
 * Empty model for the reward-ad response; it carries no decoded fields.
 */
package com.norvania.dianjinweb.core;

public class RewardAd extends BaseModel {
}
