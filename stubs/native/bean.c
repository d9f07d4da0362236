/*
 * Stand-in for the vendor's key-domain library libbean (JNA binding: cn.com.talvevo.iot.v2x.JitbeanLibrary):
 * a bean is a key domain handle carrying the bean number that was current when it was taken.
 */
#include <stdlib.h>
#include <string.h>

typedef struct { char num[64]; } bean;

static char current[64];

void set_current_bean_num(const char *bean_num) {
    strncpy(current, bean_num ? bean_num : "", sizeof current - 1);
}

void get_bean(bean **out) {
    *out = calloc(1, sizeof(bean));
    memcpy((*out)->num, current, sizeof current);
}

void drop_bean(bean *b) {
    free(b);
}
