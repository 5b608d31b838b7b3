package com.norvania.dianjinweb.core;

/**
 * 服务基类
 */
public abstract class BaseService {
}
